package com.alnora.bwg;

import com.alnora.bwg.utils.DefinitionAdv;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The content server that BASE_URL names, on this machine: serves the files under a folder with Content-Length and
 * exact "Range: bytes=a-b" answers, and points DefinitionAdv.BASE_URL at itself.
 */
public class PackServer implements AutoCloseable
{
	private final HttpServer server;
	private final File root;
	/** Paths asked for, in order. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	/** While set and not counted down, range requests wait (a slow network): a download stays under way. */
	public volatile CountDownLatch hold;
	/** Answers without Content-Length (chunked), as a server that streams does. */
	public boolean chunked;

	public PackServer(File root) throws IOException
	{
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::serve);
		server.start();
		DefinitionAdv.BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Where a file must lie to be served as BASE_URL + package + "/" + path. */
	public File file(String path)
	{
		File f = new File(root, "com.alnora.bwg/" + path);
		f.getParentFile().mkdirs();
		return f;
	}

	private void serve(HttpExchange ex) throws IOException
	{
		requests.add(ex.getRequestURI().getPath());
		File f = new File(root, ex.getRequestURI().getPath());
		if (!f.isFile())
		{
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] data = Files.readAllBytes(f.toPath());
		String range = ex.getRequestHeaders().getFirst("Range");
		int status = 200;
		if (range != null && hold != null)
		{
			try
			{
				hold.await();
			}
			catch (InterruptedException e)
			{
			}
		}
		if (range != null && range.startsWith("bytes="))
		{
			String[] ab = range.substring(6).split("-");
			int a = Integer.parseInt(ab[0].trim());
			int b = ab.length > 1 && !ab[1].trim().isEmpty() ? Integer.parseInt(ab[1].trim()) : data.length - 1;
			data = Arrays.copyOfRange(data, a, Math.min(b, data.length - 1) + 1);
			status = 206;
		}
		ex.getResponseHeaders().put("Content-Type", Collections.singletonList("application/octet-stream"));
		ex.sendResponseHeaders(status, chunked ? 0 : data.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(data);
		}
	}

	@Override
	public void close()
	{
		if (hold != null)
		{
			hold.countDown();
		}
		server.stop(0);
	}
}
