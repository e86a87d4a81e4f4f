package ValneVex;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A device on a serial port, played by the test: one end of a socat pseudo-terminal pair. The
 * library opens {@link #port}; the test reads what arrives at the other end and sends from it.
 */
public class PtyDevice implements Closeable {
	public final File port;
	private final Process socat;
	private final FileOutputStream out;
	private final LinkedBlockingQueue<Integer> received = new LinkedBlockingQueue<>();

	public PtyDevice(File port) throws Exception
	{
		this.port = port;
		File device = new File(port.getPath() + "-device");
		port.delete();
		device.delete();
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + device).start();
		for (int i = 0; i < 100 && !(port.exists() && device.exists()); i++)
		{
			Thread.sleep(50);
		}
		out = new FileOutputStream(device);
		FileInputStream in = new FileInputStream(device);
		Thread reader = new Thread(() -> {
			try
			{
				for (int b; (b = in.read()) >= 0; )
				{
					received.add(b);
				}
			}
			catch (IOException e)
			{
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	public void send(String line) throws IOException
	{
		send(line.getBytes(StandardCharsets.US_ASCII));
	}

	public void send(byte[] data) throws IOException
	{
		out.write(data);
		out.flush();
	}

	/** Up to n bytes that arrive within two seconds. */
	public byte[] read(int n) throws InterruptedException
	{
		byte[] data = new byte[n];
		for (int i = 0; i < n; i++)
		{
			Integer b = received.poll(2, TimeUnit.SECONDS);
			if (b == null)
			{
				return Arrays.copyOf(data, i);
			}
			data[i] = (byte) (int) b;
		}
		return data;
	}

	/** The next line that arrives, without its end. */
	public String readLine() throws InterruptedException
	{
		StringBuilder line = new StringBuilder();
		for (byte[] b; (b = read(1)).length == 1 && b[0] != '\n'; )
		{
			line.append((char) b[0]);
		}
		return line.toString();
	}

	@Override
	public void close()
	{
		socat.destroy();
	}
}
