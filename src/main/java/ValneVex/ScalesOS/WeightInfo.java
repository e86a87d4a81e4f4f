package ValneVex.ScalesOS;

public class WeightInfo {

    private double netWeight = 0;

    private double tareWeight = 0;

    private boolean stable = false;

    // Reads one module message "net,tare,stable" (kg, kg, 1 or 0). True when it parses and
    // differs from the values held; otherwise the old values stay.
    public boolean updata(String msg) {
        String[] parts = msg.trim().split(",");
        if (parts.length != 3 || !(parts[2].equals("1") || parts[2].equals("0"))) {
            return false;
        }
        double net;
        double tare;
        try {
            net = Double.parseDouble(parts[0]);
            tare = Double.parseDouble(parts[1]);
        } catch (NumberFormatException e) {
            return false;
        }
        boolean isStable = parts[2].equals("1");
        if (net == netWeight && tare == tareWeight && isStable == stable) {
            return false;
        }
        netWeight = net;
        tareWeight = tare;
        stable = isStable;
        return true;
    }

    public double getNetWeight() {
        return netWeight;
    }

    public double getTareWeight() {
        return tareWeight;
    }

    public boolean isStable() {
        return stable;
    }
}
