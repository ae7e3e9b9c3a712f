// Stand-in for pulpcore.net.Upload (the PulpCore applet library, served by no registry): a multipart/form-data HTTP POST of fields and files.
package pulpcore.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class Upload
{
	private final URL url;
	private final String boundary = "----upload" + Long.toHexString(System.nanoTime());
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	private String response;

	public Upload(URL url)
	{
		this.url = url;
	}

	public void addField(String name, String value)
	{
		part("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n", value.getBytes(StandardCharsets.UTF_8));
	}

	public void addFile(String name, String fileName, String mimeType, byte[] data)
	{
		part("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\nContent-Type: " + mimeType + "\r\n\r\n", data);
	}

	private void part(String header, byte[] data)
	{
		body.writeBytes(("--" + boundary + "\r\n" + header).getBytes(StandardCharsets.UTF_8));
		body.writeBytes(data);
		body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
	}

	/** Posts the fields and files and waits for the answer. */
	public void sendNow() throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try(OutputStream out = c.getOutputStream())
		{
			body.writeTo(out);
			out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		int code = c.getResponseCode();
		if(code >= 400)
			throw new IOException("HTTP " + code + " from " + url);
		try(InputStream in = c.getInputStream())
		{
			response = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The server's answer after sendNow, else null. */
	public String getResponse()
	{
		return response;
	}
}
