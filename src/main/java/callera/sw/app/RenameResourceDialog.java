/*
 * Renames a resource, scene or snippet entirely inside its constructor. It prompts until the name
 * is acceptable or the user cancels, sets the name, and then updates whichever copy of the item is
 * visible. An open editor is marked dirty and its tab relabelled, and a closed scene gets its
 * header file rewritten. In every case listeners get a ModifyEvent and the game center page is
 * refreshed.
 */
package callera.sw.app;

import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

import callera.core.engine.snippet.ISnippet;
import callera.core.lib.AbstractResource;
import callera.core.lib.Game;
import callera.core.lib.Resource;
import callera.core.lib.scene.SceneModel;
import callera.sw.SW;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.app.notice.ModifyEvent;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.VerificationHelper;
import callera.sw.util.dg.MessageDialog;

/**
 * Asks for a new name for a resource and renames it. Names are letters, digits, underscores and
 * spaces, and unique among the game's resources, scenes and snippets. The open tab, the game
 * center and the open editors are brought up to date.
 */
public class RenameResourceDialog
{
	private static final Logger log = Logger.getLogger(RenameResourceDialog.class);
	private static final LanguagePack lang = LanguagePack.get();

	public RenameResourceDialog(JFrame owner, AbstractResource r)
	{
		if(r == null)
		{
			return;
		}

		String oldName = r.getName();
		String name = oldName;

		while(true)
		{
			Object input = JOptionPane.showInputDialog(owner, lang.get("dg.resource.rename.i"), lang.get("dg.resource.rename"), JOptionPane.PLAIN_MESSAGE, null, null, name);

			if(input == null)
			{
				return;
			}

			name = input.toString().trim();

			// Keeping the exact old name ends without any update or event; a change of case only,
			// such as hero to Hero, goes on to the checks.
			if(name.equals(oldName))
			{
				return;
			}

			// The name must come back unchanged from removeNonAlphanumericUnderscoreSpace, so any
			// other character rejects it.
			if(name.isEmpty() || !name.equals(VerificationHelper.removeNonAlphanumericUnderscoreSpace(name)))
			{
				MessageDialog.showErrorDialog(lang.get("dg.resource.rename.invalid"), lang.get("dg.resource.rename.invalid.i"));
			}

			else if(isTaken(r, name))
			{
				MessageDialog.showErrorDialog(lang.get("dg.resource.rename.taken"), lang.get("dg.resource.rename.taken.i"));
			}

			else
			{
				break;
			}
		}

		r.setName(name);
		log.info("Renamed " + oldName + " to " + name);

		CalleraDoc doc = SW.get().getWorkspace().getDocumentForResource(r);

		// An editor open on the resource is marked dirty so the rename is saved with it, and its
		// tab is refreshed with the old name passed in.
		if(doc != null && doc.getResourceEditor() != null)
		{
			doc.markAsDirty();
			SW.get().getWorkspace().refreshTabAfterRename(doc.getResourceEditor().component, oldName);
		}

		// A scene that is not open keeps its name in its own file too, which it reads when it opens.
		else if(r instanceof SceneModel)
		{
			renameSceneFile((SceneModel) r);
		}

		SW.get().getWorkspace().broadcastEvent(new ModifyEvent(r));

		if(SW.get().getApp().getGameCenter() != null)
		{
			SW.get().getApp().getGameCenter().refreshPage(r);
		}
	}

	private static void renameSceneFile(SceneModel scene)
	{
		try
		{
			// The header path comes from the scene's ID, so it stays the same across renames; a
			// read or write failure is only logged, and the new name stays in memory.
			File header = new File(Locations.getCurrentGameLocation() + Locations.getSceneHeaderLocation(scene.getID()));
			Document doc = FileHelper.readXMLFromFile(header);
			doc.getDocumentElement().setAttribute("name", scene.getName());
			FileHelper.writeXMLToFile(doc, header);
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Names compare case-insensitively across resources, scenes and snippets, and r itself is
	 * skipped by identity, so renaming Hero to HERO does not count as taken.
	 */
	private static boolean isTaken(AbstractResource r, String name)
	{
		Game game = Game.getGame();

		for(Resource other : game.getResources().getResources())
		{
			if(other != r && other.getName().equalsIgnoreCase(name))
				return true;
		}

		for(SceneModel other : game.getScenes())
		{
			if(other != r && other.getName().equalsIgnoreCase(name))
				return true;
		}

		for(ISnippet other : game.getSnippets())
		{
			if(other != r && other.getName().equalsIgnoreCase(name))
				return true;
		}

		return false;
	}
}
