package callera.sw.editors.snippet.designer.codemap;

import callera.core.engine.snippet.ISnippet;
import callera.sw.data.CustomBlock;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.codebuilder.DesignModeCodeBuilder;
import callera.sw.util.VerificationHelper;

/**
 * Writes the body of a custom block (its receiver) as a method of the behavior, one parameter per
 * blank; uses of the block call that method.
 */
public class BYOBCodeMap
{
	private final CustomBlock customBlock;
	private final ISnippet snippet;

	public BYOBCodeMap(CustomBlock customBlock, ISnippet snippet)
	{
		this.customBlock = customBlock;
		this.snippet = snippet;
	}

	public ISnippet getSnippet()
	{
		return snippet;
	}

	public static String functionName(CustomBlock cb)
	{
		return "_customBlock_" + VerificationHelper.removeNonAlphanumeric(cb.getMessageName());
	}

	public static String parameterName(String blankName)
	{
		return "__" + VerificationHelper.removeNonAlphanumeric(blankName);
	}

	/** The code template of a use of the custom block: a call with one argument per blank. */
	public static String callTemplate(CustomBlock cb)
	{
		Definition spec = cb.getSpec();
		StringBuilder sb = new StringBuilder(functionName(cb)).append("(");
		int n = 0;

		for(int i = 0; i < spec.fields.length; i++)
		{
			if(spec.fields[i] != AttributeType.CODE_BLOCK)
			{
				sb.append(n++ > 0 ? ", " : "").append("%").append(i);
			}
		}

		sb.append(")");
		return spec.getReturnType() == AttributeType.VOID ? sb.append(";").toString() : sb.toString();
	}

	public void write(DesignModeCodeBuilder builder, Block receiver)
	{
		Definition spec = customBlock.getSpec();
		builder.append("public ", customBlock.isGlobal() ? "static " : "", "function ", functionName(customBlock), "(");
		int n = 0;

		for(int i = 0; i < spec.fields.length; i++)
		{
			if(spec.fields[i] != AttributeType.CODE_BLOCK)
			{
				builder.append(n++ > 0 ? ", " : "", parameterName(spec.fieldNames[i]), ":", spec.fields[i].getHaxeType());
			}
		}

		builder.append("):", spec.getReturnType().getHaxeType());
		builder.writeBody(receiver);
	}
}
