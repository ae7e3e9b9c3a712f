package callera.sw.loc;

/**
 * The keyboard shortcut of an action label. The language file gives it under the label's key
 * followed by ".shortcut": "ctrl S", "ctrl shift S" or a key alone such as "F5" (KeyStroke key
 * names).
 */
public class Mnemonic
{
	public static final String SUFFIX = ".shortcut";
	
	private enum Kind { CTRL, CTRL_SHIFT, NONE }
	
	/** The text to show. */
	public final String value;
	/** The key name, as KeyStroke reads it. */
	public final String m;
	private final Kind kind;
	
	private Mnemonic(String value, String m, Kind kind)
	{
		this.value = value;
		this.m = m;
		this.kind = kind;
	}
	
	/**
	 * The shortcut of the label, or null when it has none.
	 */
	public static Mnemonic getMnemonic(String label)
	{
		LanguagePack lang = LanguagePack.get();
		String key = lang.findKey(label, SUFFIX);
		if(key == null || !lang.has(key + SUFFIX))
			return null;
		String shortcut = lang.get(key + SUFFIX).trim();
		String lower = shortcut.toLowerCase();
		if(lower.startsWith("ctrl shift "))
			return new Mnemonic(label, shortcut.substring(11).trim(), Kind.CTRL_SHIFT);
		if(lower.startsWith("ctrl "))
			return new Mnemonic(label, shortcut.substring(5).trim(), Kind.CTRL);
		if(shortcut.isEmpty())
			return null;
		return new Mnemonic(label, shortcut, Kind.NONE);
	}
	
	public boolean isCtrl()
	{
		return kind == Kind.CTRL;
	}
	
	public boolean isCtrlShift()
	{
		return kind == Kind.CTRL_SHIFT;
	}
	
	public boolean isNone()
	{
		return kind == Kind.NONE;
	}
}
