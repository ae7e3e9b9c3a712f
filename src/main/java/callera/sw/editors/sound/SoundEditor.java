/*
 * Binds a sound clip to its SoundTab through the AbstractEditor constructor and adds nothing else.
 */
package callera.sw.editors.sound;

import callera.core.engine.sound.ISoundClip;
import callera.sw.app.doc.AbstractEditor;

public class SoundEditor extends AbstractEditor
{
	public SoundEditor(ISoundClip clip, SoundTab tab)
	{
		super(clip, tab);
	}
}
