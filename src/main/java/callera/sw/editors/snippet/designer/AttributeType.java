package callera.sw.editors.snippet.designer;

/**
 * The value types of block fields, block results and snippet or game variables. The tag is the
 * lower-case name used in XML (game attributes, snippet variables, block data).
 */
public enum AttributeType
{
	BOOLEAN("Bool", "false"),
	NUMBER("Float", "0"),
	INT("Int", "0"),
	TEXT("String", "\"\""),
	LIST("Array<Dynamic>", "[]"),
	MAP("Map<String, Dynamic>", "new Map<String, Dynamic>()"),
	IMAGE("BitmapData", "null"),
	IMAGE_INSTANCE("BitmapWrapper", "null"),
	ANIMATION("String", "\"\""),
	CONTROL("String", "\"\""),
	OBJECT("Dynamic", "null"),
	FILTER("Dynamic", "null"),
	SHADER("Dynamic", "null"),
	COLLISION_SHAPE("Dynamic", "null"),
	VOID("Void", "null"),
	DROPDOWN("Dynamic", "null"),
	COLOR("Int", "0"),
	ACTORTYPE("ActorType", "null"),
	ACTORGROUP("Group", "null"),
	SOUND("Sound", "null"),
	SCENE("Scene", "null"),
	FONT("Font", "null"),
	ACTOR("Actor", "null"),
	JOINT("B2Joint", "null"),
	REGION("Region", "null"),
	CODE_BLOCK("Dynamic", "null");

	private final String haxeType;
	private final String haxeDefault;

	private AttributeType(String haxeType, String haxeDefault)
	{
		this.haxeType = haxeType;
		this.haxeDefault = haxeDefault;
	}

	public String getTag()
	{
		return name().toLowerCase();
	}

	public String getHaxeType()
	{
		return haxeType;
	}

	public String getHaxeDefault()
	{
		return haxeDefault;
	}

	/**
	 * Accepts the tag or the constant name in any case ("number", "NUMBER", "image_instance",
	 * "imageinstance"). Returns null for an unknown tag.
	 */
	public static AttributeType fromTag(String tag)
	{
		if(tag == null)
		{
			return null;
		}

		String t = tag.trim().replace("_", "").replace("-", "");

		for(AttributeType type : values())
		{
			if(type.name().replace("_", "").equalsIgnoreCase(t))
			{
				return type;
			}
		}

		return null;
	}
}
