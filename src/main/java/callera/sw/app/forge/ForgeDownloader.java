/*
 * Fetches items from the forge server and installs them into the open game or the games folder, or
 * plays a compiled preview for Play Now. download() refuses overlapping or signed-out requests,
 * then fetches each dependency in turn and waits for it before fetching the main item.
 * downloadFile() shows a progress dialog and runs a SwingWorker that polls a pulpcore Download,
 * then hands the bytes to processDownload(). processDownload() picks a path by type: addons go to
 * the extensions folder, previews are played, and games are unpacked as separate game folders.
 * Other items are unzipped into a scratch directory, copied into the game under newly assigned
 * IDs, and read back as resources, actors, snippets or packs. Three maps shared across one
 * download() call record old-to-new IDs so a pack can gather its members and design-mode snippet
 * XML can be rewritten.
 */
package callera.sw.app.forge;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import pulpcore.net.Download;
import pulpcore.net.Upload;

import callera.core.api.Reference;
import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.sound.ISoundClip;
import callera.core.lib.AbstractResource;
import callera.core.lib.Game;
import callera.core.lib.GraphicResource;
import callera.core.lib.Pack;
import callera.core.lib.Resource;
import callera.core.lib.io.IOHelper;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.app.App;
import callera.sw.app.ExtensionManager;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.app.notice.RemoveEvent;
import callera.sw.app.tasks.UpdateLanguageTask;
import callera.sw.data.CustomBlock;
import callera.sw.data.EditableBackground;
import callera.sw.data.EditableFont;
import callera.sw.data.EditableSprite;
import callera.sw.data.EditableTileset;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.io.read.CustomBlockReader;
import callera.sw.io.write.GameImageWriter;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Addresses;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.ProgressDialog;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.platform.Flash;

/**
 * This class is used for all downloads coming from the forge. This class is also
 * used when you "Play Now" any resource/game.
 */
public class ForgeDownloader
{
	private static final Logger log = Logger.getLogger(ForgeDownloader.class);

	/**
	 * Supplies the localized dialog titles and messages, looked up by key.
	 */
	private static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * Guards against overlapping downloads: download() refuses to start while it is true, and each
	 * worker's done() clears it; volatile because worker threads and the event thread both touch
	 * it.
	 */
	private static volatile boolean activeDownload = false;
	
	/**
	 * Static so the Runnable run through invokeAndWait in processDownload can change it; it
	 * carries the candidate name into the rename loop and the final name back out.
	 */
	private static String rName;
	
	/**
	 * Set by the same Runnable when the user picks the third option or cancels renaming;
	 * processDownload resets it before the prompt and returns false when it comes back true.
	 */
	private static boolean canceled = false;

	/**
	 * Maps forge ID to a finished flag for one normal download: download() puts false for each
	 * dependency and the main item, and each worker's done() flips its entry to true.
	 */
	private HashMap<Integer, Boolean> isDone;

	/**
	 * Type of the item passed to download(); workers read it when calling processDownload, so
	 * dependencies are processed with the parent's type rather than their own.
	 */
	private String type;

	public ForgeDownloader()
	{
	}


	/**
	 * Downloads a specific item/resource from the forge.
	 * @param page is the ForgePage that the resource was download/played from
	 * @param r is the OnlineResource that should be downloaded
	 * @param playNow if "Play Now" was clicked on the resource
	 * @param openAfterDownload 	- if the resource should automatically open after downloading. if false, will be added to GC as normal. if true, will open(first adding to GC)
	 */
	public SwingWorker<Integer, Void> download(final ForgePage page, final OnlineResource r, final boolean playNow, final boolean openAfterDownload)
	{
		// A second request shows an error and gets back an unexecuted worker whose body would just
		// return 0, so the caller still receives a worker rather than null.
		if (activeDownload)
		{
			MessageDialog.showErrorDialog(lang.get("error.download.mult.title"), lang.get("error.download.mult.desc"));
			
			return new SwingWorker<Integer, Void> () 
			{
				@Override
				public Integer doInBackground()
				{
					return 0;
				}
			};
			
		}
		
		// Downloads need a signed-in session; otherwise the user is told, the sign-in screen opens
		// and another idle worker is returned.
		if(!Session.instance().fetchBool(Session.SIGN_IN))
		{
			MessageDialog.showErrorDialog(lang.get("forge.signin1"), lang.get("forge.signin2"));			
			SW.get().getApp().showSignIn();
			
			return new SwingWorker<Integer, Void> () 
			{
				@Override
				public Integer doInBackground()
				{
					return 0;
				}
			};
			
		}

		// Set on the calling thread before any worker exists, so a request arriving before the
		// first worker starts is still refused.
		activeDownload = true;

		// The forge directory is scratch space, wiped and recreated so it holds only files from
		// this request.
		File forgeDir = new File(Locations.getForgeDirectory());
		FileHelper.delete(forgeDir);
		forgeDir.mkdirs();

		type = r.getType();

		log.debug("Play Now? "+playNow);

		// Forge ID to new local ID, one map per kind; the same maps go to every downloadFile call
		// of this request, so dependencies fill them before the main item (for example a pack)
		// reads them.
		HashMap<Integer, Integer> resourceMap = new HashMap<Integer, Integer>();
		HashMap<Integer, Integer> snippetMap = new HashMap<Integer, Integer>();
		HashMap<Integer, Integer> customBlockMap = new HashMap<Integer, Integer>();

		//if this is playNow, resource dependencies are skipped
		if (playNow)
		{
			// Play Now fetches the compiled SWF instead of the zip, skips dependencies and
			// duplicate checks, and uses type "preview" so processDownload runs it instead of
			// installing it.
			return downloadFile(Addresses.getForgeSWFURL(r.getID()), r.getName(), r.getID(), "preview", "", openAfterDownload, r, playNow, resourceMap, snippetMap, customBlockMap, page);
		}
		else
		{
			log.debug("Resetting maps.");
			isDone = new HashMap<Integer, Boolean>();

			//loop through dependencies
			for (int ID : r.getDependencies())
			{
				isDone.put(ID, false);
				
				log.debug("Has a Dependency");
				
				//downloads the dependency in the background. it may fail, if so, we can cancel loop
				SwingWorker<Integer, Void> worker = downloadFile(Addresses.getForgeZipURL(ID), "", ID, "", r.getMetadata(), false, r, playNow, resourceMap, snippetMap, customBlockMap, page);

				//waits until the dependency is finished downloading. if it fails, it will be canceled. we don't want to continue to download if there is a dependency missing
				while (!worker.isDone())
				{
					if (worker.isCancelled())
					{
						return null; // stop everything
					}
				}

				// A worker that cancels itself also counts as done, so the loop usually exits
				// first and this check is what stops later dependencies and the main item.
				if (worker.isCancelled())
				{
					return null;
				}
			}

			isDone.put(r.getID(), false);
		}
		
		//downloads the actual resource once the dependecies are finished
		String resourceType = type;

		if (resourceType.equals("self"))
		{
			type = r.getType();
		}

		// The main item gets its real name, type and the caller's openAfterDownload flag; its
		// worker is returned without waiting.
		return downloadFile(Addresses.getForgeZipURL(r.getID()), r.getName(), r.getID(), resourceType, r.getMetadata(), openAfterDownload, r, playNow, resourceMap, snippetMap, customBlockMap, page);
	}


	/*
	 * Downloads the resource
	 */
	private SwingWorker<Integer, Void> downloadFile(final String toDownload, final String resourceName, final int resourceID, final String resourceType, final String metadata, final boolean openAfterDownload, final OnlineResource parentResource, final boolean playNow, final HashMap<Integer, Integer> resourceMap, final HashMap<Integer, Integer> snippetMap, final HashMap<Integer, Integer> customBlockMap, final ForgePage page)
	{
		log.debug("Downloading: "+resourceID+"; Type: "+resourceType+"; URL: "+toDownload);

		// Created and shown on the calling thread before the worker starts; the worker's done()
		// disposes it.
		final ProgressDialog dg = new ProgressDialog(SW.get(), lang.get("share.downloading"));
		dg.setVisible(true);
		
		//Tell the forge the resource has been downloaded
		try
		{ 
			// Reports the download to the forge before the transfer; a failed report is only
			// logged and the download goes on.
			Upload u = Addresses.createForgeRequest("http://www.appforge.example/forge/resources/download/");
			u.addField("resourceID", String.valueOf(resourceID));
			u.sendNow();
			
			log.debug(u.getResponse());

		}
		catch (IOException e)
		{
			log.error(e.getMessage(), e);
		}
		
		SwingWorker<Integer, Void> worker = new SwingWorker<Integer, Void>()
		{
			// Last whole percentage shown, so the dialog refreshes only when progress rises by at
			// least one point.
			int pct = 0;

			@Override
			public Integer doInBackground()
			{
				activeDownload = true;
				
				final Download d = Download.startDownload(toDownload + UpdateLanguageTask.getAuthenticationSuffix());
				pct = 0;

				dg.repaint();

				try
				{
					Thread.sleep(50L);
				}
				catch (InterruptedException e)
				{
					log.error(e.getMessage(), e);
				}

				Thread.yield();

				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						// The dialog shows one file of one, labelled with the item name, which is
						// blank for dependencies.
						dg.updateFile(1, 1, resourceName);
					}
				});

				// Polls the transfer every 100 ms; state 2 ends the loop and state 4 is handled as
				// a failure inside it.
				while (d.getState() != 2)
				{
					// Example: 0.537 of the bytes read gives floor(53.7) = 53; an update is queued
					// only when this beats the previous value, so at most 100 reach the event
					// thread.
					final int newpct = (int) Math.floor(100.0 * d.getPercentDownloaded());

					if (newpct > pct)
					{
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								// Sizes are shown in kilobytes by integer division, e.g. 1,536,000
								// bytes read shows as 1500.
								dg.updateFileSize(d.getBytesRead() / 1024, d.getSize() / 1024, d.getEstimatedTimeRemaining());
								dg.update(100.0 * d.getPercentDownloaded());
							}
						});
					}

					pct = newpct;

					if(d.getState() == 4)
					{
						log.error("Download failed.");
						dg.setVisible(false);
						// The worker cancels itself so the waiting loop in download() sees the
						// failure, queues the error dialog on the event thread and returns -1;
						// done() still runs and clears the busy flag.
						cancel(true);

						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								MessageDialog.showErrorDialog(lang.get("share.error.download.title"), lang.get("share.error.download.desc"));
							}
						});

						return -1;
					}

					try
					{
						Thread.sleep(100L);
					}
					catch (InterruptedException e)
					{
						log.error(e.getMessage(), e);
						// Interruption cancels the worker, but polling goes on until the state
						// reaches 2 or 4.
						cancel(true);
					}
				}

				// The type field picks the branch, while resourceType only tells processDownload
				// whether to guess the kind from the XML.
				boolean result = processDownload(resourceID, resourceName, resourceType, metadata, d.getData(), playNow, type, resourceMap, snippetMap, customBlockMap, openAfterDownload, parentResource, page);
							
				// For a dependency, this cancellation makes download() return null before later
				// items are fetched; the result stays 0 either way, so callers must check
				// isCancelled().
				if(!result)
				{
					cancel(true);
				}

				return 0;
			}
			
			@Override
			public void done()
			{
				// Play Now does not build the map in download(), so entries are written only for
				// normal downloads.
				if(!playNow)
				{
					isDone.put(resourceID, true);
				}
				
				super.done();
				dg.dispose();
				// done() runs on the event thread after the worker finishes or is cancelled,
				// releasing the busy flag in both cases.
				activeDownload = false;
			}
		};
		
		worker.execute();
		
		return worker;
	}

	/*
	 * Processes and prepares the downloaded resource
	 */
	public boolean processDownload(final int resourceID, String resourceName, String resourceType, String metadata, byte[] data, boolean playNow, final String type, HashMap<Integer, Integer> resourceMap, HashMap<Integer, Integer> snippetMap, HashMap<Integer, Integer> customBlockMap, boolean openAfterDownload, OnlineResource parentResource, ForgePage page)
	{
		// For dependencies this is the parent's type; "game", "kit" and "guide" share the game
		// install path.
		boolean isAddon = type.equals("addon");
		boolean isGame = type.equals("game") || type.equals("kit") || type.equals("guide");
		boolean isActor = type.equals("actor");
		boolean isSnippet = type.equals("snippet");
		boolean isPack = type.equals("pack");
		
		boolean isPreview = playNow || type.equals("preview");
		
		// A dependency is any item whose forge ID differs from the parent's; design-mode
		// dependency snippets skip remapping below and are remapped later only when the parent is
		// a pack.
		boolean isDependency = parentResource != null && resourceID != parentResource.getID();

		File fontFile = null;

		// With no data the Play Now or download error is shown, chosen by playNow, and the install
		// fails.
		if (data == null)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					if (playNow)
					{
						MessageDialog.showErrorDialog(lang.get("share.error.playnow.title"), lang.get("share.error.playnow.desc"));
					}
					else
					{
						MessageDialog.showErrorDialog(lang.get("share.error.download.title"), lang.get("share.error.download.desc"));
					}
				}
			});

			return false;
		}
		
		log.debug("And the name is: "+resourceName + " - "+playNow);

		// Only named items that are not games, addons or Play Now are checked; snippets are
		// matched against snippet names, others against resource names.
		if (!resourceName.isEmpty() && !isGame && !isAddon && !playNow && isDuplicate(resourceName, type.equals("snippet")))
		{
			rName = resourceName;
			canceled = false;
			
			try
			{
				// Blocks the worker thread until the user answers on the event thread;
				// invokeAndWait throws when called from the event thread, so this method must run
				// in the background as downloadFile does.
				javax.swing.SwingUtilities.invokeAndWait(new Runnable()
				{
					public void run()
					{
						UI.Choice result = UI.showYesNoCancelPrompt
						(
							lang.getAbbreviated("forge.duplicate1", new String[] { rName }),
							lang.get("forge.duplicate2"), 
							lang.get("globals.replace"),
							lang.get("globals.rename"),
							lang.get("globals.donothing")
						);

						// NO is the Rename button: the rename dialog repeats until the name is
						// free or the user cancels.
						if (result == UI.Choice.NO)
						{
							while(isDuplicate(rName, type.equals("snippet")))
							{
								GameRenameForgeDialog dg = new GameRenameForgeDialog(SW.get(), rName);
	
								if (dg.canceled())
								{
									canceled = true;
									break;
								}
	
								rName = dg.getResult();
							}
						}
						else if (result == UI.Choice.YES)
						{
							final AbstractResource r;
							
							if (type.equals("snippet"))
							{
								r = Game.getGame().getSnippetWithName(rName);
							}
							else
							{
								r = Game.getGame().getResources().getResourceWithName(rName);
							}
							
							javax.swing.SwingUtilities.invokeLater(new Runnable()
							{
								public void run()
								{
									RemoveEvent evt = new RemoveEvent(r);
									SW.get().getWorkspace().broadcastEvent(evt);
									SW.get().getApp().getGameCenter().refreshPage(r);
								}
							});
						}
						else
						{
							log.debug("Canceled out of duplicate resource dg.");
							canceled = true;
						}
					}
				});
			}
			catch (InvocationTargetException e)
			{
				log.error(e.getMessage(), e);
			}
			catch (InterruptedException e)
			{
				log.error(e.getMessage(), e);
			}
			
			// Still the original name unless a rename took place.
			resourceName = rName;
			
			if (canceled)
			{
				return false;
			}
		}
		
		try
		{
			String newClassName = "";
			
			// Addons get no local ID: the zip is stored as <forgeID>.zip and its contents copied
			// into the extensions location, with the metadata string passed as the addon name
			// argument.
			if (isAddon)
			{
				FileHelper.delete(new File(Locations.getForgeDirectory()));

				String loc = Locations.getForgeDirectory() + resourceID + ".zip";

				FileUtils.writeByteArrayToFile(new File(loc), data);
				initDownloadedAddon(metadata, loc);
				
				return true;
			}
			
			// Previews are written to Game.swf and played either in the browser, after copying to
			// the Flash SWF location, or with the local player, depending on the session setting.
			if (isPreview)
			{
				log.debug("Starting to Play Preview");
				
				File forge = new File(Locations.getForgeDirectory());
				FileHelper.delete(forge);
				
				File loc = new File(Locations.getForgeDirectory() + "Game.swf");

				FileUtils.writeByteArrayToFile(loc, data);

				if (Session.instance().previewFromBrowser())
				{
					try{FileUtils.copyFile(loc, new File(Locations.getFlashSWFLocation())); Flash.runSWFInBrowser(-1, -1);}
					catch(IOException ex)
					{
						log.error(ex.getMessage(), ex);
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								MessageDialog.showErrorDialog(lang.get("share.error.playnow.title"), lang.get("share.error.playnow.desc"));
							}
						});
						return false;
					}
				}
				else
				{
					Flash.runSWF(forge + "/Game.swf");
				}
				
				return true;
			}

			// Games, kits and guides are stored as <forgeID>.zip and installed as their own game
			// folder; no IDs in the open game change.
			if (isGame)
			{
				FileHelper.delete(new File(Locations.getForgeDirectory()));
	
				String loc = Locations.getForgeDirectory() + resourceID + ".zip";
				
				FileUtils.writeByteArrayToFile(new File(loc), data);
				
				initDownloadedGame(resourceID, resourceName, loc, playNow);
				
				return true;
			}

			// A new local ID comes from the counter for the kind: snippets, packs, or the general
			// resource list for actors and everything else.
			int newResourceID;
			
			if(isSnippet)
			{
				newResourceID = Game.getGame().getNextSnippetID();
			}
			else if(isPack)
			{
				newResourceID = Game.getGame().getNextPackID();
			}
			else
			{
				newResourceID = Game.getGame().getResources().nextID();
			}
			
			// The archive should hold <forgeID>.xml describing the item plus its data files; it is
			// unpacked in the scratch directory before anything is copied into the game.
			FileHelper.delete(new File(Locations.getForgeDirectory()));

			String loc = Locations.getForgeDirectory() + resourceID + ".zip";

			File xmlLoc = new File(Locations.getForgeDirectory() + resourceID + ".xml");

			FileUtils.writeByteArrayToFile(new File(loc), data);

			FileHelper.unzip(new File(loc), new File(Locations.getForgeDirectory()));
			
			// With an empty resourceType the root tag decides: "root" is an actor, "snip-root" or
			// "snippet" a snippet, "pack" a pack, anything else the generic path; the ID is then
			// drawn again from the matching counter.
			if (resourceType.isEmpty())
			{			
				Document doc = FileHelper.readXMLFromFile(xmlLoc);
				Element root = doc.getDocumentElement();
				String rType = root.getTagName();
				
				log.debug("Guessing type of unknown resource: "+rType);
								
				isActor = rType.equals("root");
				isSnippet = rType.equals("snip-root") || rType.equals("snippet");
				isPack = rType.equals("pack");
				
				if(isSnippet)
				{
					newResourceID = Game.getGame().getNextSnippetID();
				}
				else if(isPack)
				{
					newResourceID = Game.getGame().getNextPackID();
				}
				else
				{
					newResourceID = Game.getGame().getResources().nextID();
				}
			}
			
			// Collects copies made inside the game folder; DownloadCallback deletes them once an
			// opened item's images are in memory, and they stay when the item is not opened.
			ArrayList<File> toDelete = new ArrayList<File>();

			//if it's an actor, we want to treat it a little differently
			if (isActor)
			{
				// An actor needs two IDs: the one drawn above for the actor and another from the
				// resource counter for its sprite.
				int newActorID = newResourceID;
				int newSpriteID = Game.getGame().getResources().nextID();

				for (File f : FileHelper.listFiles(new File(Locations.getForgeDirectory())))
				{
					if (f.getName().endsWith(".xml") || f.getName().endsWith(".zip"))
					{
						continue;
					}

					String filePrefix = FilenameUtils.getBaseName(f.getName());
					String fileExt = FilenameUtils.getExtension(f.getName());

					if (f.getName().contains("-"))
					{
						String frameNumber = filePrefix.split("-")[1];
						String scale = filePrefix.contains("@") ? ("@" + filePrefix.split("@")[1]) : "";

						if (!scale.isEmpty())
						{
							frameNumber = frameNumber.split("@")[0];
						}

						File realFile = new File(Locations.getCurrentGameLocation() + "resources" + File.separator + newSpriteID + "-" + frameNumber + scale + "." + fileExt);
						FileUtils.copyFile(f, realFile);

						toDelete.add(realFile);
					}
				}

				// Reads the actor and its sprite from the XML and registers both; null means the
				// XML could not be read and the install fails.
				IActorType r = initDownloadedActor(newActorID, newSpriteID, xmlLoc, snippetMap);
				
				if (r == null)
				{
					return false;
				}
				
				// Only the actor is recorded, so a parent pack lists the actor but not its sprite.
				resourceMap.put(resourceID, newActorID);
				
				if (!resourceName.isEmpty())
				{
					log.debug("Renaming "+r.getName()+" to "+resourceName);
					r.setName(resourceName);
				}

				// Scaled copies are made for the project's enabled hi-def scales, and the sprite's
				// files are queued for deletion after loading.
				r.getSprite().ensureScaledImagesExist(Game.getGame().projectScales.getEnabledHidefScales());
				toDelete.addAll(r.getSprite().listFiles());
				
				if(openAfterDownload)
				{
					SW.get().getApp().tryOpenResource(r, true, new DownloadCallback(r, SW.get().getApp(), toDelete));
					
					SW.get().getApp().getGameCenter().refreshPage(r);
					
					final AbstractResource res = r;
					
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{							
							SW.get().getApp().getGameCenter().refreshPage(res);
						}
					});
				}
			}
			else if(isPack)
			{
				// The pack's own lists are dropped and refilled with the local IDs its
				// dependencies just received, e.g. forge resource 901 installed as 57 is listed as
				// 57.
				Document doc = FileHelper.readXMLFromFile(xmlLoc);
				Element root = doc.getDocumentElement();
				final Pack p = Game.readPack(root);
				
				p.getResourceList().clear();
				p.getSnippetList().clear();

				p.getResourceList().addAll(resourceMap.values());
				p.getSnippetList().addAll(snippetMap.values());
				
				// Design-mode dependency snippets were not remapped when installed, so each one is
				// remapped here against every custom block gathered during the download.
				for(int snippetID : snippetMap.values())
				{
					remapSnippetIDs(Game.getGame().getSnippetList().get(snippetID), customBlockMap);
				}
				
				// The pack ID is drawn here, after all dependencies were added, replacing the one
				// chosen earlier.
				int packID = Game.getGame().getNextPackID();
				p.setID(packID);
				
				// The icon is the image the forge page shows for the parent item, cached as
				// "pack-<id>".
				if (page != null && parentResource != null)
				{
					Image icon = page.getImage(parentResource);
		
					if (icon != null)
					{
						GameImageWriter.cacheImage(icon, "pack-" + packID, true);
						p.setIcon(icon);
					}
				}
				
				Game.getGame().addResourcePack(p);
				
				// Game Center updates and the switch to the new pack page run on the event thread.
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						SW.get().getApp().getGameCenter().addPack(p);
						SW.get().getApp().getGameCenter().refreshPackPages();
						SW.get().getApp().getGameCenter().refreshCounts();
						SW.get().getApp().getGameCenter().refreshPage((AbstractResource) null);
						SW.get().getApp().getGameCenter().switchToPackPage(p);
						SW.get().switchToGameCenter();
					}
				});
			}
			else
			{
				for (File f : FileHelper.listFiles(new File(Locations.getForgeDirectory())))
				{
					if (f.getName().endsWith(".xml") || f.getName().endsWith(".zip"))
					{
						continue;
					}
	
					String filePrefix = FilenameUtils.getBaseName(f.getName());
					String fileExt = FilenameUtils.getExtension(f.getName());
	
					if (isSnippet)
					{
						// For new ID 14: a .design file becomes Design_14_14.design, a .png
						// becomes 14.png, and a .hx keeps its base name, with _14 appended while
						// that name is taken (Foo, Foo_14, Foo_14_14).
						if(f.getName().endsWith(".design"))
						{
							newClassName = "Design_" + newResourceID + "_" + newResourceID;
							File realFile = new File(Locations.getGamePath(Game.getGame(), "snippets") + newClassName + ".design");
							FileUtils.copyFile(f, realFile);
							toDelete.add(realFile);
						}
						else if(f.getName().endsWith(".png"))
						{
							File realFile = new File(Locations.getGamePath(Game.getGame(), "snippets") + newResourceID + ".png");
							FileUtils.copyFile(f, realFile);
							toDelete.add(realFile);
						}
						else if(f.getName().endsWith(".hx"))
						{
							newClassName = f.getName().substring(0, f.getName().length() - ".hx".length());
							
							while(checkIfSnippetFileExists(newClassName + ".hx"))
							{
								newClassName += ("_" + newResourceID);
							}
							
							File realFile = new File(Locations.getGamePath(Game.getGame(), "snippets") + newClassName + ".hx");
							FileUtils.copyFile(f, realFile);
							toDelete.add(realFile);
							
							try
							{
								String contents = FileUtils.readFileToString(new File(Locations.getGamePath(Game.getGame(), "snippets") + newClassName + ".hx"));
								// The class name runs from the first "class " up to whitespace or
								// '{', and all its occurrences are replaced so the source matches
								// the new file name; replaceAll reads the old name as a regular
								// expression.
								int index = contents.indexOf("class ");
								String cName = "";
								
								if(index != -1)
								{
									index += "class ".length();
									
									while(index < contents.length() && !Character.isWhitespace(contents.charAt(index)) && contents.charAt(index) != '{')
									{
										cName += contents.charAt(index);
										index++;
									}
								}
								
								if(!cName.isEmpty())
								{
									contents = contents.replaceAll(cName, newClassName);
								}
								
								FileHelper.writeStringToFile(Locations.getGamePath(Game.getGame(), "snippets") + newClassName + ".hx", contents);
							}
							catch(IOException e)
							{
								log.error(e.getMessage(), e);
							}
							
						}
						else
						{
							//should never come here -- if we do this might break
							log.warn("Copying over downloaded file without changing its name. If something bad happens, let us know on the forums.");
							
							File realFile = new File(Locations.getGamePath(Game.getGame(), "snippets") + f.getName());
							FileUtils.copyFile(f, realFile);
							toDelete.add(realFile);
						}
					}
					else if (f.getName().contains("-")) // if this file is part of sprite sheet
					{
						String frameNumber = filePrefix.split("-")[1];
	
						File realFile = new File(Locations.getGamePath(Game.getGame(), "resources") + newResourceID + "-" + frameNumber + "." + fileExt);
						FileUtils.copyFile(f, realFile);
	
						toDelete.add(realFile);
					}
					else if (f.getName().endsWith(".ttf"))
					{
						File realFile = new File(Locations.getGamePath(Game.getGame(), "resources") + f.getName());
						FileUtils.copyFile(f, realFile);
	
						toDelete.add(realFile);
						fontFile = f;
					}
					else
					{
						String scale = filePrefix.contains("@") ? ("@" + filePrefix.split("@")[1]) : "";
						File realFile = new File(Locations.getGamePath(Game.getGame(), "resources") + newResourceID + scale + "." + fileExt);
						FileUtils.copyFile(f, realFile);
	
						toDelete.add(realFile);
					}
				}
				
				// Receives the snippet's original ID from initDownloadedResource.
				int[] toReturn = {0};
	
				//initializes the resource itself
				final AbstractResource r = initDownloadedResource(newResourceID, xmlLoc, isSnippet, "scripts." + newClassName, customBlockMap, toReturn);
				
				if (r == null)
				{
					return false;
				}
				
				if (r instanceof EditableFont)
				{
					EditableFont f = (EditableFont) r;
					
					if (fontFile != null)
					{
						f.setFontFile(fontFile);
					}
				}
				
				// The class name must be set first, because remapSnippetIDs finds
				// Design_<id>_<id>.design through it; that file is rewritten, and the copy made
				// below inherits the new IDs.
				if(isSnippet && ((ISnippet) r).isDesignMode())
				{
					((ISnippet) r).setClassname("scripts." + newClassName);
					if (!isDependency)
					{
						remapSnippetIDs((ISnippet) r, customBlockMap);
					}
					
					String prevNewClassName = newClassName;
										
					// The copy appends the snippet name with all but ASCII letters and digits
					// removed, e.g. "My Snip!" gives Design_14_14_MySnip.design; the new copy
					// takes the old one's place in the deletion list.
					String name = ((ISnippet) r).getName().trim();
					name = name.replaceAll("[^a-zA-Z0-9]", "");

					newClassName = newClassName + "_" + name;
					
					File realFile = new File(Locations.getGamePath(Game.getGame(), "snippets") + prevNewClassName + ".design");
					File newFile = new File(Locations.getGamePath(Game.getGame(), "snippets") + newClassName + ".design");
					FileUtils.copyFile(realFile, newFile);
					
					toDelete.remove(realFile);
					toDelete.add(newFile);
				}
				
				// The snippet keeps the final class name, including the name suffix for
				// design-mode snippets.
				if (isSnippet)
				{
					((ISnippet) r).setClassname("scripts." + newClassName);
					log.debug("Remapped snippet classname: "+newClassName);
				}
				
				// Recorded so a parent pack can list this item under its new ID.
				if (isSnippet)
				{
					snippetMap.put(resourceID, newResourceID);
				}
				else
				{
					resourceMap.put(resourceID, newResourceID);
				}
	
				// Dependencies arrive with empty names and keep the name from their XML.
				if (!resourceName.isEmpty())
				{
					log.debug("Renaming "+r.getName()+" to "+resourceName);
					r.setName(resourceName);
				}
				else
				{
					log.debug("Parent Resource: "+parentResource);
				}
				
				if(openAfterDownload)
				{
					//if it's an image resource, we need to make sure the image file shows up correctly
					if (r instanceof GraphicResource)
					{
						GraphicResource gr = ((GraphicResource) r);
						gr.ensureScaledImagesExist(Game.getGame().projectScales.getEnabledHidefScales());
						toDelete.addAll(gr.listFiles());
					}
					
					// The DownloadCallback loads the images and deletes the queued files when the
					// app reports that opening finished.
					SW.get().getApp().tryOpenResource(r, true, new DownloadCallback(r, SW.get().getApp(), toDelete));
					
					final AbstractResource res = r;
					
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{							
							SW.get().getApp().getGameCenter().refreshPage(res);
						}
					});
				}
			}
			
			return true;
		}
		catch (IOException e)
		{
			// A file error returns false, which cancels the worker; files already copied into the
			// game stay.
			log.debug("Download aborted: "+resourceName +" for: "+resourceID, e);
			return false;
		}
	}

	/*
	 * Downloads and installs the addon to the game
	 */
	private static void initDownloadedAddon(String addonName, String loc) throws IOException
	{
		// The zip contents go to the extensions location; the extension class loader is refreshed
		// on this thread, while loading and saving the extension status run on the event thread.
		String url = Locations.getExtensionsLocation();
		
		FileHelper.copyAllTo(loc, url);

		final ExtensionManager manager = SW.get().getExtensionManager();
		manager.updateExtensionClassLoader();

		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				manager.loadExtensions();
				manager.saveExtensionStatus();
			}
		});

	}

	/*
	 * Downloads and installs the game
	 */
	private static void initDownloadedGame(int forgeID, String gameName, String loc, boolean playNow) throws IOException
	{
		// The game goes into a folder named after gameName; Play Now or a free folder installs
		// directly, otherwise the user chooses Replace, Rename or nothing.
		String url = Locations.getGameLocation(gameName);
		File checker = new File(url);
		
		if(playNow || !checker.exists())
		{
    		FileHelper.copyAllTo(loc, url);
    		
    		// A forge ID of -1 skips the thumbnail; otherwise the online thumbnail, if present, is
    		// saved as logo.png in the game folder.
    		if(forgeID != -1 && Util.doesURLExist(Addresses.getForgeThumbnailURL(forgeID)))
    		{
    			BufferedImage img = ImageIO.read(new URL(Addresses.getForgeThumbnailURL(forgeID)));
    			ImageIO.write(img, "png", new File(Locations.getGameLocation(gameName) + "logo.png"));
    		}
    		
    		refreshWelcomeCenter();
		}
		else
		{
			final UI.Choice result = UI.showYesNoCancelPrompt
            (		
        		lang.getAbbreviated("globals.replace.game", new String[] { gameName }),
                lang.get("globals.replace.game.i"), 
                lang.get("globals.replace"),
                lang.get("globals.rename"),
                lang.get("globals.donothing")
            );

	    	if(result == UI.Choice.NO)
	    	{
	    		log.debug("Rename");
	    		
	    		String newName = gameName;
	    		
	    		// Each rename dialog starts from the original gameName, and cancelling returns
	    		// without installing or refreshing.
	    		while(checker.exists())
	    		{
		    		GameRenameForgeDialog dg = new GameRenameForgeDialog(SW.get(), gameName);
	
		    		if(dg.canceled())
		    		{
		    			return;
		    		}
	
		    		newName = dg.getResult();
		    		url = Locations.getGameLocation(dg.getResult());
		    		
		    		checker = new File(url);
	    		}
	    		
	    		new File(url).mkdirs();
    			FileHelper.unzip(new File(loc), new File(url));
    			
    			if(forgeID != -1 && Util.doesURLExist(Addresses.getForgeThumbnailURL(forgeID)))
    			{
        			BufferedImage img = ImageIO.read(new URL(Addresses.getForgeThumbnailURL(forgeID)));
        			ImageIO.write(img, "png", new File(Locations.getGameLocation(newName) + "logo.png"));
    			}
    				
				try
				{
					// The renamed copy's game.xml gets the chosen name and -1 for gameid and
					// onlineID; a failure here is only logged.
					File gameXML = new File(url + "game.xml");
					String s = FileUtils.readFileToString(gameXML);
					Document doc = FileHelper.readXMLFromString(s);
					Element root = doc.getDocumentElement();
					root.setAttribute("name", newName);
					root.setAttribute("gameid", "-1");
					root.setAttribute("onlineID", "-1");
					FileHelper.writeXMLToFile(doc, gameXML);
					
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							SW.get().getApp().getWelcomeCenter().refreshGameList();
							SW.get().getApp().getWelcomeCenter().refreshKitList();
						}
					});
				}
				catch(IOException e)
				{
					log.error(e.getMessage(), e);
				}
	    	}
	    	else if(result == UI.Choice.YES)
	    	{
	    		// Replace deletes the old folder, copies the new contents, keeps the name and
	    		// resets gameid and onlineID to -1.
	    		log.debug("Replace");
	    		
	    		FileHelper.delete(new File(url));
	    		FileHelper.copyAllTo(loc, url);
	    		
	    		File gameXML = new File(Locations.getGameLocation(gameName) + "game.xml");
	    		Document doc = FileHelper.readXMLFromFile(gameXML);
	    		Element el = doc.getDocumentElement();
	    		el.setAttribute("gameid", "-1");
				el.setAttribute("onlineID", "-1");
				FileHelper.writeXMLToFile(doc, gameXML);
	    	}
	    	else
	    	{
	    		log.debug("Abort");
	    	}
	    	
	    	refreshWelcomeCenter();
		}	
	}
	
	/**
	 * Runs on the event thread and refreshes the welcome center only while no game is open.
	 */
	private static void refreshWelcomeCenter()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{				
				if(Game.noGameOpened())
				{
					SW.get().getApp().refreshWelcomeCenter();
				}
			}
		});
	}
	
	/**
	 * Looks in the open game's snippets folder; used to find a free .hx name.
	 */
	private static boolean checkIfSnippetFileExists(String fileName)
	{
		File check = new File(Locations.getPath(new String[]{Locations.getCurrentGameLocation(), "snippets"}) + fileName);
		return check.exists();
	}
	
	private static boolean isDuplicate(String resourceName, boolean isSnippet)
	{
		if (isSnippet)
		{
			return Game.getGame().hasSnippetWithName(resourceName);
		}
		else
		{
			return Game.getGame().getResources().hasResourceWithName(resourceName);
		}
	}

	/*
	 * Initializes the downloaded resource.
	 */
	private AbstractResource initDownloadedResource(int elementID, File loc, boolean isSnippet, String newClassName, Map<Integer, Integer> customBlockMap, int[] toReturn)
	{
		//if it's an snippet, we want to treat it differently
		if (isSnippet)
		{
			// Snippet XML is a plain snippet root or a "snip-root" wrapping a "snippet" element
			// and an optional "custom-blocks" list; each custom block gets a fresh resource ID,
			// tag custom-<newID> and an entry in customBlockMap, e.g. block 3 read as 88 maps 3 to
			// 88.
			try
			{
				ArrayList<CustomBlock> customBlocks = new ArrayList<CustomBlock>();
				Document doc = FileHelper.readXMLFromFile(loc);
				Element e = doc.getDocumentElement();
				
				Element snippetRoot = e;
				
				if(e.getTagName().equals("snip-root"))
				{
					NodeList itemList = e.getChildNodes();
					
					for (int item = 0; item < itemList.getLength(); ++item)
					{
						if (itemList.item(item) instanceof Element)
						{
							Element element = (Element) itemList.item(item);
							String tag = element.getTagName();
							
							if(tag.equals("snippet"))
							{
								snippetRoot = element;
							}
							else if(tag.equals("custom-blocks"))
							{
								Element inner = (Element) itemList.item(item);
								
								NodeList cbList = inner.getChildNodes();
								
								for(int bIndex = 0; bIndex < cbList.getLength(); bIndex++)
								{
									CustomBlockReader reader = new CustomBlockReader();
									
									if (cbList.item(bIndex) instanceof Element)
									{
										Element cbe = (Element) cbList.item(bIndex);
										
										int originalID = Integer.parseInt(cbe.getAttribute("id"));
										int nextID = Game.getGame().getResources().nextID();
										
										CustomBlock cb = (CustomBlock) reader.read(Reference.createReference(nextID), "", cbe.getAttribute("name"), cbe, new HashMap<>());
										Game.getGame().addResource(cb);
										
										cb.getSpec().tag = "custom-" + nextID;
										
										customBlockMap.put(originalID, nextID);
										customBlocks.add(cb);
									}
								}
							}
						}
					}
				}
				
				// The snippet loads with its old ID, saved in toReturn[0], and is then moved to
				// elementID, along with its entry in the parent folder.
				ISnippet snippet = Game.loadSnippet(Locations.getCurrentGameLocation(), Game.getGame(), snippetRoot);
				toReturn[0] = snippet.getID();
				snippet.setID(elementID);
				
				if (snippet.getParentFolder() != null)
				{
					snippet.getParentFolder().getChildren().remove(toReturn[0]);
					snippet.getParentFolder().getChildren().add(elementID);
				}
				
				ImageIO.setUseCache(false);
				snippet.setIcon(null);

				// Registered under the new ID before its custom blocks are attached.
				Game.getGame().getSnippetList().put(elementID, snippet);
				
				for(CustomBlock cb : customBlocks)
				{
					cb.setParentSnippet(snippet);
					snippet.addCustomBlock(cb.getID(), cb);
				}
				
				// Receivers point at custom blocks by ID; each switches to its new ID through the
				// shared map, which also holds blocks from snippets installed earlier in the same
				// download. Unknown IDs are only logged.
				for(Definition receiver : snippet.getCustomReceivers().values())
				{
					int oldID = receiver.customBlockID;
					
					if(customBlockMap.containsKey(oldID))
					{
						receiver.customBlockID = customBlockMap.get(oldID);
					}
					else
					{
						log.error("Receiver map doesn't contain key: " + oldID);
					}
				}
				
				log.debug("Initializing Snippet... " + elementID + " : " + snippet.getName() + " : " + snippet.getClassname());
				return snippet;
			}
			catch (IOException e)
			{
				log.error(e.getMessage(), e);
				return null;
			}
		}
		//else if it's not a snippet
		else
		{
			// Other resources: the root tag is the type and its name attribute the name; IOHelper
			// builds the resource under the new ID and it is added to the game.
			try
			{
				Document doc = FileHelper.readXMLFromFile(loc);
				Element e = doc.getDocumentElement();

				String elementName = e.getAttribute("name");
				String type = e.getTagName();

				log.debug("Initializing... " + elementID + " : " + elementName);
				Resource r = IOHelper.read(Reference.createReference(elementID), type, elementName, e);
				Game.getGame().getResources().addResource(r);

				return r;
			}
			catch (IOException e)
			{
				log.error(e.getMessage(), e);
				return null;
			}
		}
	}
	
	
	/*
	 * Remaps snippet IDs and references of any downloaded design mode snippet
	 */
	public static void remapSnippetIDs(ISnippet snippet, Map<Integer, Integer> customBlockIDMap) throws IOException
	{
		// Only design-mode snippets have a .design file; its path comes from the class name minus
		// "scripts.", so the class name must already point at the file to edit.
		if (snippet.isDesignMode())
		{
			String classWithoutPackage = snippet.getClassname().substring("scripts.".length());
			File loc = new File(Locations.getPath(new String[]{Locations.getCurrentGameLocation(), "snippets"}) + classWithoutPackage + ".design");
			
			Document doc = FileHelper.readXMLFromFile(loc);
			Element root = doc.getDocumentElement();

			log.debug("Remapping design mode snippet's attributes: " + loc);
			
			Map<Integer, Integer> snippetIDMap = new HashMap<Integer, Integer>();
			// The old snippet ID is read from the first value tag in the tree and mapped to the
			// snippet's current ID before the file is rewritten in place.
			int oldSnippetID = getOldSnippetID(doc, root);
			snippetIDMap.put(oldSnippetID, snippet.getID());
			
			remapSnippetElement(customBlockIDMap, snippetIDMap, doc, root, false);
			
			FileHelper.writeXMLToFile(doc, loc);
		}
	}
	
	/**
	 * Walks the design XML depth-first, renaming tags that encode IDs as dash-separated parts.
	 * With blocks {3→88} and snippets {10→14}: custom-3 becomes custom-88, receiver-5-3 becomes
	 * receiver-5-88, get-byobval-10-3-2 becomes get-byobval-14-88-2, get-val-10-2 becomes
	 * get-val-14-2. justParams limits this to custom and value tags.
	 */
	public static void remapSnippetElement(Map<Integer, Integer> customBlockIDMap, Map<Integer, Integer> snippetIDMap, Document document, Element e, boolean justParams)
	{
		NodeList itemList = e.getChildNodes();
		
		for (int item = 0; item < itemList.getLength(); ++item)
		{
			if (itemList.item(item) instanceof Element)
			{
				Element element = (Element) itemList.item(item);
				String tag = element.getTagName();
				
				try
				{
					//custom-#
					if(tag.startsWith("custom-"))
					{
						String[] s = tag.split("-");
						int cbID = Integer.parseInt(s[1]);

						if(customBlockIDMap.containsKey(cbID))
						{
							element = renameElement(document, element, "custom-" + customBlockIDMap.get(cbID));
						}
					}
					else if(!justParams && tag.startsWith("receiver-"))
					{
						// Receiver tags hold the constant first and the block second:
						// receiver-<constant>-<block>.
						String[] s = tag.split("-");
						int constantID = Integer.parseInt(s[1]);
						int cbID = Integer.parseInt(s[2]);
						
						if(customBlockIDMap.containsKey(cbID))
						{
							element = renameElement(document, element, "receiver-" + constantID + "-" + customBlockIDMap.get(cbID));
						}
					}
					else if(!justParams && tag.startsWith("ureceiver-"))
					{
						String[] s = tag.split("-");
						int constantID = Integer.parseInt(s[1]);
						int cbID = Integer.parseInt(s[2]);
						
						if(customBlockIDMap.containsKey(cbID))
						{
							element = renameElement(document, element, "ureceiver-" + constantID + "-" + customBlockIDMap.get(cbID));
						}
					}
					else if(tag.startsWith("get-byobval-"))
					{
						String[] s = tag.split("-");
						int snippetID = Integer.parseInt(s[2]);
						int cbID = Integer.parseInt(s[3]);
						int constantID = Integer.parseInt(s[4]);
						
						// byobval tags hold snippet, block and constant IDs; the tag is rebuilt if
						// either ID is mapped, unmapped parts keeping their values.
						if(snippetIDMap.containsKey(snippetID) || customBlockIDMap.containsKey(cbID))
						{
							snippetID = snippetIDMap.getOrDefault(snippetID, snippetID);
							cbID = customBlockIDMap.getOrDefault(cbID, cbID);
							
							element = renameElement(document, element, String.format("get-byobval-%d-%d-%d", snippetID, cbID, constantID));
						}
					}
					else if(tag.startsWith("set-byobval-"))
					{
						String[] s = tag.split("-");
						int snippetID = Integer.parseInt(s[2]);
						int cbID = Integer.parseInt(s[3]);
						int constantID = Integer.parseInt(s[4]);
						
						if(snippetIDMap.containsKey(snippetID) || customBlockIDMap.containsKey(cbID))
						{
							snippetID = snippetIDMap.getOrDefault(snippetID, snippetID);
							cbID = customBlockIDMap.getOrDefault(cbID, cbID);
							
							element = renameElement(document, element, String.format("set-byobval-%d-%d-%d", snippetID, cbID, constantID));
						}
					}
					else if(tag.startsWith("get-val-"))
					{
						String[] s = tag.split("-");
						int snippetID = Integer.parseInt(s[2]);
						int constantID = Integer.parseInt(s[3]);
						
						if(snippetIDMap.containsKey(snippetID))
						{
							snippetID = snippetIDMap.get(snippetID);
							
							element = renameElement(document, element, String.format("get-val-%d-%d", snippetID, constantID));
						}
					}
					else if(tag.startsWith("set-val-"))
					{
						String[] s = tag.split("-");
						int snippetID = Integer.parseInt(s[2]);
						int constantID = Integer.parseInt(s[3]);
						
						if(snippetIDMap.containsKey(snippetID))
						{
							snippetID = snippetIDMap.get(snippetID);
							
							element = renameElement(document, element, String.format("set-val-%d-%d", snippetID, constantID));
						}
					}
				}
				catch(NumberFormatException e1)
				{
				}
				
				// Recurses into the replacement element, so tags nested under a renamed element
				// are rewritten too.
				remapSnippetElement(customBlockIDMap, snippetIDMap, document, element, justParams);
			}
		}
	}
	
	/**
	 * Builds an element with newTag, copies the attributes and clones of the element children, and
	 * puts it at the old one's position, so the caller's NodeList index stays valid; the old
	 * element must have a parent.
	 */
	public static Element renameElement(Document document, Element oldElement, String newTag)
	{
	    Element newElement = document.createElement(newTag);
	    NamedNodeMap map = oldElement.getAttributes();
	    
	    for (int i = 0; i < map.getLength(); i++)
	    {
	        newElement.setAttribute(map.item(i).getNodeName(), map.item(i).getNodeValue());
	    }

	    copyChildrenFrom(oldElement, newElement);

	    oldElement.getParentNode().replaceChild(newElement, oldElement);
	    
	    return newElement;
	}
	
	private static void copyChildrenFrom(Element from, Element to)
	{
		// Only Element children are cloned; text and other node types are not carried over.
		NodeList itemList = from.getChildNodes();
		
		for(int item = 0; item < itemList.getLength(); ++item)
		{
			if(itemList.item(item) instanceof Element)
			{
				Element element = (Element) itemList.item(item);
				to.appendChild(element.cloneNode(true));
			}
		}
	}
	
	/**
	 * Depth-first search for the first get-val, set-val, get-byobval or set-byobval tag; its third
	 * dash part is the snippet ID, e.g. get-val-10-2 gives 10, and -1 means none was found.
	 */
	public static int getOldSnippetID(Document document, Element e)
	{
		NodeList itemList = e.getChildNodes();
		
		for (int item = 0; item < itemList.getLength(); ++item)
		{
			if (itemList.item(item) instanceof Element)
			{
				Element element = (Element) itemList.item(item);
				String tag = element.getTagName();
				
				if(tag.startsWith("get-val-") || tag.startsWith("set-val-") || tag.startsWith("get-byobval-") || tag.startsWith("set-byobval-"))
				{
					String[] s = tag.split("-");
					return Integer.parseInt(s[2]);
				}
				
				int recurse = getOldSnippetID(document, element);
				
				if(recurse != -1)
				{
					return recurse;
				}
			}
		}
		
		return -1;
	}
	

	/*
	 * Initializes the downloaded actor.
	 */
	private static IActorType initDownloadedActor(int actorID, int spriteID, File loc, HashMap<Integer, Integer> snippetMap)
	{
		// Among the root's element children, "actor" is read as the actor (with snippetMap) and
		// any other element as the sprite under spriteID, the last one winning; the sprite is
		// attached afterwards and the event snippet ID reset to -1.
		IActorType r = null;
		EditableSprite s = null;

		try
		{
			Document doc = FileHelper.readXMLFromFile(loc);
			Element e = doc.getDocumentElement();

			NodeList fieldList = e.getChildNodes();

			for (int j = 0; j < fieldList.getLength(); ++j)
			{
				if (fieldList.item(j) instanceof Element)
				{
					Element field = (Element) fieldList.item(j);
					String elementName = field.getAttribute("name");
					String type = field.getTagName();

					if (field.getTagName().equals("actor"))
					{
						log.debug("Initializing... " + actorID + " : " + elementName);
						r = (IActorType) IOHelper.read(Reference.createReference(actorID), type, elementName, field, snippetMap);
						Game.getGame().getResources().addResource(r);
					}
					else
					{
						log.debug("Initializing... " + spriteID + " : " + elementName);
						s = (EditableSprite) IOHelper.read(Reference.createReference(spriteID), type, elementName, field);
						Game.getGame().getResources().addResource(s);
					}
				}
			}

			r.setSprite(s);
			r.setEventSnippetID(-1);
			
			return r;
		}
		catch (IOException e)
		{
			log.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Given to tryOpenResource for opened downloads; owns the deletion list built by
	 * processDownload.
	 */
	private static final class DownloadCallback extends AppCallback
	{
		private final AbstractResource r;
		private final ArrayList<File> toDelete;
		
		public DownloadCallback(AbstractResource r, App app, ArrayList<File> toDelete)
		{
			super(app);
			this.r = r;
			this.toDelete = toDelete;
		}

		@Override
		public void callWhenDone(boolean status)
		{			
			//this will load the images from memory.
			//we don't want to load them from disk more than once, so doing this later in processing chain is important
			{
				// Images must be loaded from the copied files before the deletion below removes
				// them.
				GraphicResource gr = null;
				
				if (r instanceof GraphicResource)
				{
					gr = (GraphicResource) r;	
				}
				else if (r instanceof IActorType)
				{
					gr = ((IActorType) r).getSprite();
				}
				
				if (gr != null)
				{
					gr.loadImages();
					gr.loadScaledImages();
				}
			}
			
			//delete the files in the file system, now that we know they exist in memory(so we don't have to read from disk again)
			//except fonts, we always want to keep those
			//the downloader can only delete files AFTER they are opened and loaded into memory
			for (File f : toDelete)
			{
				if (!f.getName().endsWith(".ttf") && !f.getName().endsWith(".otf"))
				{
					log.debug("Deleting after download: "+f);
					FileHelper.delete(f);
				}
			}
			
			// Marked as must-write because their copied files were just deleted and their data now
			// lives only in memory.
			if(r instanceof EditableBackground)
			{
				((EditableBackground) r).markAsMustWrite();
			}
			
			if(r instanceof EditableTileset)
			{
				((EditableTileset) r).markAsMustWrite();
			}

			//if it's an actor, we want to mark the sprite, so that a copy is saved to workspace
			if (r instanceof IActorType) {((IActorType) r).getSprite().markAsMustWrite();}
			if (r instanceof EditableSprite) {((EditableSprite) r).markAsMustWrite();}
			if (r instanceof ISoundClip) {((ISoundClip) r).markAsMustWrite();}

		}
	}
}
