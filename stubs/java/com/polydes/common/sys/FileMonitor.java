// Stand-in for com.polydes.common.sys.FileMonitor (the Polydes common library, served by no registry): watches folders
// for changed files until disposed (when a game closes).
package com.polydes.common.sys;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class FileMonitor
{
	private static final List<WatchService> services = new ArrayList<WatchService>();

	/** Calls listener with each file created, changed or deleted in dir, on a background thread. */
	public static synchronized void watch(File dir, Consumer<File> listener) throws IOException
	{
		WatchService ws = FileSystems.getDefault().newWatchService();
		dir.toPath().register(ws, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
		services.add(ws);
		Thread t = new Thread(() ->
		{
			try
			{
				while(true)
				{
					WatchKey key = ws.take();
					for(WatchEvent<?> e : key.pollEvents())
						if(e.context() instanceof Path)
							listener.accept(new File(dir, e.context().toString()));
					key.reset();
				}
			}
			catch(InterruptedException | ClosedWatchServiceException e)
			{
				// disposed
			}
		}, "FileMonitor " + dir);
		t.setDaemon(true);
		t.start();
	}

	/** Stops every watch. */
	public static synchronized void dispose()
	{
		for(WatchService ws : services)
		{
			try
			{
				ws.close();
			}
			catch(IOException e)
			{
				// already closed
			}
		}
		services.clear();
	}
}
