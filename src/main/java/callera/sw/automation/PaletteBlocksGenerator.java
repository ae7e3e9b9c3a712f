/*
 * Generates Markdown block reference pages from the snippet designer palette, then checks each
 * palette block's help URL against the pages just written. run appends a temporary Events category
 * built from the event listing register, opens a throwaway actor snippet, and in the open callback
 * hands its designer to generateWithDesigner before removing the category and closing the
 * document. generateWithDesigner walks every category and section, turns header nodes and block
 * tags into DocumentObject items (summaries, headers, block groups), and writes them in order into
 * one .md file per section under blockgen/block-reference. A single BlockCodeGenerator renders
 * each block's code with placeholders, driven by the BlockPermutation assigned to it before each
 * render. The help URL check reads those generated files through urlToOffline, so it depends on
 * generation having run first.
 */
package callera.sw.automation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.swing.Icon;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.log4j.Logger;

import callera.core.engine.snippet.ISnippet;
import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.app.center.snippet.SnippetPage;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.editors.snippet.SnippetDesignEditor;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.Definitions;
import callera.sw.editors.snippet.designer.EventTree;
import callera.sw.editors.snippet.designer.SnippetDesigner;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.block.BlockTheme;
import callera.sw.editors.snippet.designer.codebuilder.CodeBuilder;
import callera.sw.editors.snippet.designer.codebuilder.DesignModeCodeBuilder;
import callera.sw.editors.snippet.designer.dropdown.BlockDropdown;
import callera.sw.editors.snippet.designer.dropdown.DropdownData;
import callera.sw.editors.snippet.designer.palette.tree.BlockTagNode;
import callera.sw.editors.snippet.designer.palette.tree.CategoryNode;
import callera.sw.editors.snippet.designer.palette.tree.HeaderNode;
import callera.sw.editors.snippet.designer.palette.tree.PaletteNode;
import callera.sw.editors.snippet.designer.palette.tree.SectionNode;
import callera.sw.editors.snippet.designer.palette.tree.TreeNode;
import callera.sw.io.Template;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.Loader;
import callera.sw.util.VerificationHelper;

/**
 * Utility class to run various palette-based tasks for block documentation
 * and quality assurance
 */
public class PaletteBlocksGenerator
{
	private static final Logger log = Logger.getLogger(PaletteBlocksGenerator.class);
	
	/**
	 * Supplies the fallback label and help text from a block's gui keys when blockdocs.txt has no
	 * entry for a single-block group.
	 */
	private static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * Enables generating every single combination of blocks (inc. dropdowns)
	 * If this option is not enabled, it will generate only the "final" block
	 */
	private static final boolean GENERATE_ALL_IMAGES = false;
	/**
	 * Turn on the generation of static-size images
	 */
	private static final boolean GENERATE_IMAGES = false;
	/**
	 * Turn on the generation of block documentation
	 */
	private static final boolean GENERATE_DOCS = true;
	/**
	 * Turn on checking of help URLs to ensure they point to the right place.
	 */
	private static final boolean CHECK_HELP_URLS = true;
	/**
	 * Uses local data files instead of live ones to speed up block help url checking
	 */
	private static final boolean CHECK_HELP_URLS_OFFLINE = true;

	/**
	 * Builds an Events category so event blocks get documented too. Generation runs inside the
	 * open callback of a fake snippet, because the designer it needs only exists once that
	 * snippet's design editor is open.
	 */
	public static void run()
	{
		List<CategoryNode> categories = PaletteNode.primaryTree.getElements();

		CategoryNode eventsCategory = new CategoryNode();
		try
		{
			// Both fields are written by reflection with forced access. On failure the trace is
			// printed and the category is still added, holding whatever values those fields
			// already had.
			FieldUtils.writeDeclaredField(eventsCategory, "title", "Events", true);
			FieldUtils.writeDeclaredField(eventsCategory, "color", BlockTheme.ORANGE.main, true);
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		// The category is added here and removed again in the callback at the end, so it is
		// present only while generation runs.
		categories.add(eventsCategory);
		// Only EventTree.CategoryNode children become palette sections; any other node at this
		// level is skipped.
		for(TreeNode node : SW.get().getEventListingRegister().getCalleraBehaviorEvents().getElements())
		{
			if(!(node instanceof EventTree.CategoryNode))
			{
				continue;
			}
			SectionNode subCategory = new SectionNode();
			try
			{
				Icon icon = Loader.loadIcon("res/snippet/events/" + ((EventTree.CategoryNode) node).icon + ".png");
				FieldUtils.writeDeclaredField(subCategory, "title", ((EventTree.CategoryNode) node).title, true);
				FieldUtils.writeDeclaredField(subCategory, "icon", icon, true);
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			// Inserting at getSize() appends, so sections keep the register's order.
			eventsCategory.addItem(eventsCategory.getSize(), subCategory);

			// The nesting is taken as category, then section, then event. Each level is cast
			// directly, so a child of a different type would throw ClassCastException and abort
			// the run.
			for(TreeNode node2 : ((EventTree.CategoryNode) node).getElements())
			{
				HeaderNode header = new HeaderNode(((EventTree.SectionNode) node2).title);
				// The header and the block nodes that follow it are added flat into the same
				// section. generateWithDesigner therefore sees each header followed by its blocks,
				// the same layout a normal palette section has.
				subCategory.addItem(subCategory.getSize(), header);
				for(TreeNode node3 : ((EventTree.SectionNode) node2).getElements())
				{
					String tag = ((EventTree.EventNode) node3).block;
					BlockTagNode newNode = new BlockTagNode(tag);
					subCategory.addItem(subCategory.getSize(), newNode);
				}
			}
		}

		// A fresh actor snippet with a new id is opened only so that a SnippetDesigner with a
		// model exists. Blocks are looked up and rendered through that designer.
		ISnippet s = new ISnippet(SnippetPage.nextSnippetID(Game.getGame()), "", "scripts.fakesnippet", 0, "", false, -1, 0, ISnippet.SnippetType.ACTOR, -1, -1, true, false, "");
		SW.get().getWorkspace().openResource(s, true, new AppCallback(SW.get().getApp())
		{
			@Override
			public void callWhenDone(boolean status)
			{
				CalleraDoc doc = SW.get().getWorkspace().getDocumentForResource(s);
				SnippetDesignEditor sde = (SnippetDesignEditor) doc.getResourceEditor();
				SnippetDesigner sd = sde.getSnippetDesigner();
				generateWithDesigner(sd);
				// After generation the temporary category is taken out again. forceClose closes
				// whatever document is current at this point, which is expected to be the fake
				// snippet just opened.
				categories.remove(eventsCategory);
				SW.get().getWorkspace().forceClose(SW.get().getWorkspace().getCurrentDocument());
			}
		});
	}
	

	// Block Permutations
	/**
	 * A block permutation is when each individual field's possible dropdown entries are iterated through
	 * and a block is represented for each different combination of fields.
	 */
	private static final class BlockPermutation
	{
		/**
		 * Holds one entry per dropdown slot of the definition, where -1 means the slot stays
		 * unfixed. It is null when the block has no permutable dropdown.
		 */
		int[] dropdownSelection;
		/**
		 * This and altText are filled in by generateWithDesigner for the first permutation of each
		 * block only.
		 */
		String imgFilename;
		String altText;
	}

	//Stores the list of permutations for the given block.
	private static ArrayList<BlockPermutation> getPermutations(Block b)
	{
		// Example: a definition with two static dropdowns of 2 and 3 entries yields 6
		// permutations. A definition with none yields one permutation whose dropdownSelection is
		// null.
		Definition d = b.getDefinition();
		// The array is sized by dropdowns.length, so indices line up with field indices in the
		// definition.
		int[] permutationsBase = new int[d.dropdowns.length];
		//Set each dropdown to -1 so it's clear they haven't been set
		Arrays.fill(permutationsBase, 0, permutationsBase.length, -1);

		ArrayList<BlockPermutation> permutations = new ArrayList<>();

		// addPermutations returns false only when no permutable slot exists, and only then is the
		// single null-selection permutation added.
		if (!addPermutations(d, permutations, 0, permutationsBase))
		{
			//Only add a new BlockPermutation if there are no permutable dropdowns
			permutations.add(new BlockPermutation());
		}

		return permutations;
	}

	// Recursively find all block permutations and add them to the permutations ArrayList
	// returns: true if a permutation was found, false otherwise
	private static boolean addPermutations(Definition d,
												ArrayList<BlockPermutation> permutations,
												int firstPermutable, int[] permutationBase)
	{
		// Finds the first permutable slot at or after firstPermutable. For each of its entries it
		// records the index in permutationBase and recurses from the next slot. A snapshot is
		// taken when nothing permutable lies further on. Trace for slots [A(2 entries), null, B(3
		// entries)]: A=0 recurses, skips the null slot, then iterates B to give [0,-1,0], [0,-1,1]
		// and [0,-1,2]; A=1 gives three more, for 6 in all. A permutable dropdown with zero
		// entries still returns true but adds nothing, so the resulting list can be empty.
		boolean foundPermutation = false;
		for (int fi = firstPermutable; fi < d.dropdowns.length; fi++)
		{
			//skip non-dropdowns and dropdowns that are not permutable
			if (d.dropdowns[fi] == null ||
				d.dropdowns[fi].isDynamic() ||
				d.dropdowns[fi].getDocAttrType() != null)
				continue;

			foundPermutation = true;

			for (int di = 0; di < d.dropdowns[fi].getSize(); di++)
			{
				permutationBase[fi] = di;
				if (!addPermutations(d, permutations, fi + 1, permutationBase))
				{
					BlockPermutation bp = new BlockPermutation();
					bp.dropdownSelection = new int[d.dropdowns.length];
					// permutationBase is mutated by later iterations, so each permutation needs
					// its own copy.
					System.arraycopy(permutationBase, 0, bp.dropdownSelection, 0, d.dropdowns.length);
					permutations.add(bp);
				}
			}
			// Only the first permutable slot is iterated at this level; later slots are covered by
			// the recursive calls, and without the break they would be enumerated twice.
			break;
		}

		return foundPermutation;
	}

	/**
	 * Block groups are the core block components of the block reference wiki pages.
	 * They store the code representation of each block and each dropdown permutation.
	 */
	private static final class BlockGroup
	{
		/**
		 * Serves as the prefix for the ".label", ".info" and ".example" keys in blockInfo. It
		 * holds either the "<tag>.group" value or the block's own tag.
		 */
		String id = ""; //must always be the same for each run.
		ArrayList<Block> blocks = new ArrayList<>();
		/**
		 * Parallel to blocks: permutations.get(i) belongs to blocks.get(i).
		 */
		ArrayList<ArrayList<BlockPermutation>> permutations = new ArrayList<>();
		/**
		 * Set only for ungrouped blocks. Named groups leave it null, so the gui-key fallbacks and
		 * the event check do not apply to them.
		 */
		Block singleBlock;
	}

	/**
	 * Represents an object that can be written to a particular document.
	 * This allows for abstracting writing headers, summaries, images, block groups, etc.
	 */
	private interface DocumentObject
	{
		/**
		 * Appends this object's Markdown to document. The objects are written in the order they
		 * were collected for a section.
		 */
		public void write(StringBuilder document, Template.TemplateContext ctx, Map<String, String> blockInfo, BlockCodeGenerator codeGenerator, ISnippet s);
	}

	/**
	 * Inserts summary text into a document if it is available for the current page
	 */
	private static final class SummaryObject implements DocumentObject
	{
		/**
		 * Prefix of the "<articleKey>.summary" lookup.
		 */
		final String articleKey;
		final boolean separator;

		public SummaryObject(String articleKey, boolean separator)
		{
			this.articleKey = articleKey;
			this.separator = separator;
		}

		@Override public void write(StringBuilder document, Template.TemplateContext ctx, Map<String, String> blockInfo, BlockCodeGenerator codeGenerator, ISnippet s)
		{
			// A missing summary writes nothing, not even the separator.
			String summary = blockInfo.get(articleKey + ".summary");
			if(summary != null)
			{
				//Store non-literal newline in dictionary as "\\n" so the file works as well as the object in code
				summary = summary.replaceAll("\\\\n", "\n");
				document.append(summary).append("\n\n");
				// True only for the section-level summary written under the page title.
				if(separator) document.append("***\n\n");
			}
		}
	}

	/**
	 * Contains the information necessary for each block group
	 */
	private static final class BlockGroupObject implements DocumentObject
	{
		final BlockGroup group;

		public BlockGroupObject(BlockGroup group)
		{
			this.group = group;
		}

		@Override public void write(StringBuilder document, Template.TemplateContext ctx, Map<String, String> blockInfo, BlockCodeGenerator codeGenerator, ISnippet s)
		{
			// One anchor per member block lets a link to any tag in the group land on this
			// heading. These anchors are also what getBlockDocsAtURL scans for when checking help
			// URLs.
			document.append("### ");
			for(Block b : group.blocks)
				document.append("<a name=\"").append(b.getDefinition().tag).append("\"></a> ");

			String label = blockInfo.get(group.id + ".label");
			if(label == null && group.singleBlock != null)
				label = lang.get(group.singleBlock.getDefinition().guiKey);
			document.append(label).append("\n\n");

			// Because of the break, only the first permutation of each block gets an image line.
			// That matches generateWithDesigner, which sets imgFilename and altText on the first
			// permutation only.
			for(int bi = 0; bi < group.blocks.size(); bi++)
			{
				for(BlockPermutation bp : group.permutations.get(bi))
				{
					document.append("![").append(bp.altText).append("]")
							.append("(http://static.blockdocs.example/pedia2/block-images/")
							.append(ctx.get("IMAGE FOLDER")).append("/")
							.append(bp.imgFilename).append(")\n");
					break;
				}
			}

			String helpInfo = blockInfo.get(group.id + ".info");
			if(helpInfo != null)
				helpInfo = helpInfo.replaceAll("\\\\n", "\n");
			if(helpInfo == null && group.singleBlock != null)
				helpInfo = lang.get(group.singleBlock.getDefinition().guiHelpKey);
			// helpInfo falls back to the gui help key only for single-block groups.
			document.append("\n").append(helpInfo).append("\n\n");

			// The code fence is left out only for single-block event groups; named groups always
			// get one.
			if(group.singleBlock == null || !group.singleBlock.isEvent())
			{
				document.append("```\n");
				for(int bi = 0; bi < group.blocks.size(); bi++)
				{
					Block b = group.blocks.get(bi);
					ArrayList<BlockPermutation> permutations = group.permutations.get(bi);
					for(int pi = 0; pi < permutations.size(); pi++)
					{
						BlockPermutation bp = permutations.get(pi);
						// The permutation's choices are selected on the live block before
						// rendering, so fillinAt's delegation to the superclass sees the chosen
						// entries. The selections remain on the block afterwards.
						if(bp.dropdownSelection != null)
						{
							for(int fi = 0; fi < b.getDefinition().dropdowns.length; fi++)
							{
								if(bp.dropdownSelection[fi] != -1)
								{
									BlockDropdown d = (BlockDropdown) b.getField(fi);
									d.selectElement(bp.dropdownSelection[fi]);
								}
							}
						}

						// The generator is shared by all groups, so bp must be reassigned before
						// every writeToString, since fillinAt reads it.
						codeGenerator.bp = bp;
						String code = codeGenerator.writeToString(s, b);
						int psi = -1;
						// Unwraps a placeholder that sits alone in parentheses, so "x =
						// ([VALUE]);" becomes "x = [VALUE];". The "(" at psi and the ")" after "]"
						// are cut out. A letter just before "(" marks a call, as in "f([VALUE])",
						// and those parentheses stay. pei is the first "])" after psi.
						while((psi = code.indexOf("([", psi + 1)) != -1)
						{
							int pei = code.indexOf("])", psi);
							// If no "])" follows, pei is -1, the test fails, and the text is left
							// as it is. The next search starts at psi + 1 either way.
							if(pei > psi && (psi == 0 || !Character.isLetter(code.charAt(psi - 1))))
							{
								code = code.substring(0, psi)
										+ code.substring(psi + 1, pei + 1)
										+ code.substring(pei + 2);
							}
						}
						document.append(code).append("\n");
					}
				}
				document.append("```\n\n");
			}

			// Write the manually defined example. If it exists.
			String example = blockInfo.get(group.id + ".example");
			if(example != null)
				document.append(example.replaceAll("\\\\n", "\n")).append("\n\n");

			// Every group ends with a horizontal rule, which also makes the final "\n\n" that
			// generateWithDesigner trims.
			document.append("***\n\n");
		}
	}

	/**
	 * Represents subgroups in the palette
	 */
	private static final class HeaderObject implements DocumentObject
	{
		final HeaderNode node;

		public HeaderObject(HeaderNode node)
		{
			this.node = node;
		}

		@Override public void write(StringBuilder document, Template.TemplateContext ctx, Map<String, String> blockInfo, BlockCodeGenerator codeGenerator, ISnippet s)
		{
			// Palette headers become second-level headings under the page's first-level title.
			document.append("## ").append(node.getTitle()).append("\n\n");
		}
	}

	/**
	 * Block code generator specifically designed to ignore block ID's when writing code.
	 * Essentially used by the pedia to ignore block UIDs for permutations/style in the code.
	 *
	 * Uses intermediate BlockPermutation values instead for dropdown inputs so specific dropdown fields can show up.
	 * It also uses placeholders for other input fields (object, code, fields) according to their AttributeType.
	 */
	private static final class BlockCodeGenerator extends DesignModeCodeBuilder
	{
		/**
		 * Set by BlockGroupObject before each render. fillinAt dereferences it for dropdown
		 * fields, so it must be non-null by then.
		 */
		BlockPermutation bp;
		public BlockCodeGenerator(SnippetDesigner designer)
		{
			super(designer);
		}

		/**
		 * newLineAt records the position just after the newline, before the indentation. bb and eb
		 * use it to tell whether the current line holds only indentation. Each level indents by
		 * two spaces.
		 */
		@Override public CodeBuilder nl()
		{
			builder.append("\n");
			line++;
			newLineAt = builder.length();
			for (int i = 0; i < indentLevel; i++)
				builder.append("  ");
			return this;
		}

		@Override public CodeBuilder bb()
		{
			// When the current line has only indentation, the opening brace is pulled up onto the
			// previous line: the text is cut back to just before the newline, a space is added,
			// and the line count is undone. Example: "if (x)\n  " becomes "if (x) {". A newLineAt
			// of 0 means no newline yet, so this branch is skipped.
			if(newLineAt != 0 && builder.substring(newLineAt, builder.length()).trim().isEmpty())
			{
				builder.setLength(newLineAt - 1);
				builder.append(' ');
				line--;
			}
			else if(builder.length() > 0)
			{
				// Keeps a space between a closing parenthesis and a brace on the same line, as in
				// "f() {".
				if(builder.charAt(builder.length() - 1) == ')')
					builder.append(' ');
			}
			builder.append("{");
			indentLevel++;
			return this;
		}

		@Override public CodeBuilder eb()
		{
			// An empty line ends in at least one two-space indent, so cutting two characters
			// dedents the closing brace to the outer level: "\n    " followed by "}" gives "\n
			// }".
			if(newLineAt != 0 && builder.substring(newLineAt, builder.length()).trim().isEmpty())
				builder.setLength(builder.length() - 2); // "  }" vs "}"
			builder.append("}");
			indentLevel--;
			return this;
		}

		/**
		 * Writes a placeholder by attribute type instead of the real field content. A fixed
		 * dropdown entry is the exception: it goes to the superclass so the selected value
		 * appears. Types not listed become their upper-cased tag in square brackets.
		 */
		@Override public CodeBuilder fillinAt(int i)
		{
			AttributeType type = getTypeAt(i);
			String text = null;
			switch(type)
			{
				case DROPDOWN:
				{
					// An unfixed dropdown shows "[DROPDOWN]", or its doc attribute type in
					// brackets when it has one. The same attribute test keeps such dropdowns out
					// of addPermutations.
					if(bp.dropdownSelection == null || bp.dropdownSelection[i] == -1)
					{
						Block b = peekBlock();
						DropdownData d = b.getDefinition().dropdowns[i];
						if(d.getDocAttrType() == null)
							text = "[DROPDOWN]";
						else
						{
							text = "[" + d.getDocAttrType() + "]";
						}
					}
					else
					{
						return super.fillinAt(i);
					}
					break;
				}
				case CODE_BLOCK:    text = "[ACTIONS]"; break;
				case FILTER:        text = "[EFFECT]"; break;

				case OBJECT:        text = "[VALUE]"; break;
				// Lists and maps are written as bare words without brackets, so the parenthesis
				// unwrapping in BlockGroupObject never touches them.
				case LIST:          text = "list"; break;
				case MAP:           text = "map"; break;
				case IMAGE_INSTANCE:text = "[IMAGE INSTANCE]"; break;
				case ACTORTYPE:     text = "[ACTOR TYPE]"; break;
				case COLLISION_SHAPE:text = "[COLLISION SHAPE]"; break;

				default:
					text = "[" + type.getTag().toUpperCase(Locale.ENGLISH) + "]"; break;
			}
			append(text);
			return this;
		}
	}

	/**
	 * Deletes and rebuilds blockgen, writes one reference page per palette section, opens the
	 * folder, then checks help URLs. Returns early, writing nothing, if the old folder cannot be
	 * deleted.
	 */
	public static void generateWithDesigner(SnippetDesigner sd)
	{
		ISnippet s = sd.getModel();
		
		Map<String, String> blockInfo = new HashMap<>();
		// Keys it reads: "<tag>.group", "<group or tag>.label", ".info" and ".example", and
		// "<cat>.<sec>.summary" or "<cat>.<sec>.<header>.summary". Values store newlines as a
		// literal backslash-n.
		Loader.readLocalDictionary("data/blockdocs.txt", blockInfo, "UTF-8");
		
		// OUTPUT FOLDER & PATHS
		//-----------------------
		File outputFolder = new File("blockgen");
		if(!FileHelper.delete(outputFolder)) return;
		outputFolder.mkdirs();
		// Only directories and relative image paths are derived from this folder here.
		File outputFolderImg = new File(outputFolder, "block-images");
		File outputFolderRef = new File(outputFolder, "block-reference");

		BlockCodeGenerator codeGenerator = new BlockCodeGenerator(sd);

		// True when the section's file already exists. Since blockgen was emptied first, that only
		// happens when an earlier section in this run mapped to the same file, for example the
		// sounds and images categories both mapping to sound-images.
		boolean append = false;
		for(CategoryNode category : PaletteNode.primaryTree.getElements())
		{
			// Block reference paths
			String title = VerificationHelper.removeNonAlphanumericUnderscoreSpace(category.getTitle());
			// Two spaces are collapsed to one hyphen before single spaces are replaced, so a
			// double space left by removed characters yields one hyphen rather than two. Example:
			// "User Input" becomes "user-input", which the switch maps to "input".
			String catRefTag = title.toLowerCase(Locale.ENGLISH).replaceAll("  ", "-").replaceAll(" ", "-");
			switch(catRefTag)
			{
				case "actors":      catRefTag = "actor"; break;
				case "behaviors":   catRefTag = "behavior"; break;
				case "collisions":  catRefTag = "collision"; break;
				case "scenes":      catRefTag = "scene"; break;
				case "custom":      catRefTag = "custom-blocks"; break;
				case "user-input":  catRefTag = "input"; break;
				case "sounds":      catRefTag = "sound-images"; break;
				case "images":      catRefTag = "sound-images"; break;
				// Inside a switch, continue applies to the enclosing for loop, so the whole
				// Extensions category is skipped.
				case "extensions":  continue; //skip the whole category
			}
			File categoryFolderImg = new File(outputFolderImg, catRefTag);
			File categoryFolderRef = new File(outputFolderRef, catRefTag);
			categoryFolderImg.mkdirs();
			categoryFolderRef.mkdirs();
			// One context per category; its keys are overwritten for each section before the
			// section is written.
			Template.TemplateContext ctx = new Template.TemplateContext();

			for(SectionNode section : category.getElements())
			{
				title = VerificationHelper.removeNonAlphanumericUnderscoreSpace(section.getTitle());
				String secRefTag = title.toLowerCase(Locale.ENGLISH).replaceAll("  ", "-").replaceAll(" ", "-");

				// Skip Getters and Setters for Attributes
				if(category.getTitle().equals("Attributes") && (secRefTag.equals("getters") || secRefTag.equals("setters")))
					continue;

				// Game Attributes go into the attributes folder
				if(category.getTitle().equals("Game Attributes"))
				{
					catRefTag = "attributes";
					categoryFolderImg = new File(outputFolderImg, catRefTag);
					categoryFolderRef = new File(outputFolderRef, catRefTag);
					categoryFolderImg.mkdirs();
					categoryFolderRef.mkdirs();
					secRefTag = "game-attributes";
				}

				// Map section titles to their reference page names
				switch(secRefTag)
				{
					case "custom":              secRefTag = "main"; break;
					case "conditions":          secRefTag = "conditionals"; break;
					case "collision-points":    secRefTag = "points"; break;
					case "keyboard-mouse":      secRefTag = "keymouse"; break;
					case "mobileonly":          secRefTag = "mobile"; break;
					case "trig-exponents":      secRefTag = "trig"; break;
					case "sounds":              secRefTag = "sound"; break;
					case "game-flow":           secRefTag = "flow"; break;
				}

				File sectionFolderImg = new File(categoryFolderImg, secRefTag);
				File sectionRef = new File(categoryFolderRef, secRefTag + ".md");
				// Decided per section file, after all tag remapping, so remapped sections are
				// appended to the right file.
				append = sectionRef.exists();

				// CREATE DIRECTORIES
				//--------------------
				sectionFolderImg.mkdirs();

				// Makes the path relative to the image root:
				// ".../blockgen/block-images/actor/motion" becomes "actor/motion". The +1 drops
				// the leading separator.
				String sectionImagesFolder = sectionFolderImg.getAbsolutePath().substring(outputFolderImg.getAbsolutePath().length() + 1);
				sectionImagesFolder = sectionImagesFolder.replaceAll("\\\\", "/"); //Swap \ with / for windows
				ctx.put("CATEGORY", category.getTitle());
				ctx.put("PAGE NAME", section.getTitle());
				ctx.put("IMAGE FOLDER", sectionImagesFolder);

				// WRITE REFERENCE
				//-----------------
				StringBuilder allBlocks = new StringBuilder();
				// An appended part starts with a blank line instead of repeating the title, rule
				// and section summary.
				if(append)
					allBlocks.append("\n");
				else
				{
					allBlocks.append("# ").append(category.getTitle())
							 .append(" > ").append(section.getTitle()).append("\n\n")
							 .append("***\n\n");
				}

				ArrayList<DocumentObject> docObjects = new ArrayList<>();
				// Named groups merge only within one section pass. The same group name in another
				// section starts a new group there.
				HashMap<String, BlockGroup> groupMap = new HashMap<>();

				// Insert first section summary after the title
				if(!append)
				{
					docObjects.add(new SummaryObject(catRefTag + "." + secRefTag, true));
				}

				// Nodes other than block tags and headers are ignored.
				for(int ni = 0; ni < section.getSize(); ni++)
				{
					TreeNode node = section.getElementAt(ni);
					//If this is a block we're not interested in, move on
					if(!(node instanceof BlockTagNode || node instanceof HeaderNode))
						continue;

					if(node instanceof HeaderNode)
					{
						docObjects.add(new HeaderObject((HeaderNode) node));

						// The header node simplified title for the summary keys
						String simplifiedTitle = ((HeaderNode) node).getTitle();
						simplifiedTitle = VerificationHelper.removeNonAlphanumeric(simplifiedTitle).toLowerCase(Locale.ENGLISH);
						// Example key: "actor.motion.<header title>.summary", where the header
						// title is stripped to alphanumerics and lower-cased. It is written with
						// no separator.
						docObjects.add(new SummaryObject(catRefTag + "." + secRefTag + "." + simplifiedTitle, false));
						continue;
					}

					BlockTagNode blocks = (BlockTagNode) node;
					for(String tag : blocks.getTags())
					{
						// isalive and kill-leave-screen swap with each other, while code-short,
						// custom-code and code-long rotate among themselves. The swapped tag is
						// then used for the lookup, the group key, the anchor and the image
						// filename.
						switch(tag)
						{
							//Document these blocks under the swapped tags
							case "isalive":             tag = "kill-leave-screen"; break;
							case "kill-leave-screen":   tag = "isalive"; break;
							case "code-short":          tag = "custom-code"; break;
							case "custom-code":         tag = "code-long"; break;
							case "code-long":           tag = "code-short"; break;
						}
						// A tag the designer cannot resolve throws NullPointerException here and
						// ends the whole run.
						Block b = Objects.requireNonNull(sd.getBlock(tag));

						// Highlight current block in the palette so it's obvious what we're doing.
						sd.highlightInPalette(b);

						// Get block group and collect docs
						BlockGroup blockGroup;
						// The first block carrying a group name creates the group and fixes its
						// place in the page order. Later members join it wherever they appear in
						// the section.
						String blockGroupName = blockInfo.getOrDefault(tag + ".group", "");
						if(!blockGroupName.isEmpty())
						{
							if(!groupMap.containsKey(blockGroupName))
							{
								blockGroup = new BlockGroup();
								blockGroup.id = blockGroupName;

								// Insert new group into the document object list
								groupMap.put(blockGroupName, blockGroup);
								docObjects.add(new BlockGroupObject(blockGroup));
							}
							else blockGroup = groupMap.get(blockGroupName);
						}
						else
						{
							blockGroup = new BlockGroup();
							blockGroup.id = tag;
							blockGroup.singleBlock = b;
							docObjects.add(new BlockGroupObject(blockGroup));
						}

						ArrayList<BlockPermutation> permutations = getPermutations(b);
						blockGroup.blocks.add(b);
						blockGroup.permutations.add(permutations);

						// Determine filename and alt text for the first permutation's image
						Definition d = b.getDefinition();
						// Runs for the first permutation only, because of the break. It selects
						// that permutation's dropdowns on the block, names the image "<tag>.png"
						// without a permutation suffix, and derives the alt text.
						for(BlockPermutation bp : permutations)
						{
							bp.imgFilename = tag;
							for(int fi = 0; fi < d.fields.length; fi++)
							{
								AttributeType type = d.fields[fi];
								if(type == AttributeType.DROPDOWN
								   && bp.dropdownSelection != null
								   && bp.dropdownSelection[fi] != -1)
								{
									BlockDropdown dd = (BlockDropdown) b.getField(fi);
									dd.selectElement(bp.dropdownSelection[fi]);
								}
							}

							bp.imgFilename += ".png";
							bp.altText = parseBlockForAltText(d, bp);
							break;
						}
					}
				}

				for(DocumentObject docObject : docObjects)
				{
					docObject.write(allBlocks, ctx, blockInfo, codeGenerator, s);
				}

				// Drops the last character, turning the final "\n\n" into one newline. The builder
				// always holds at least the title or the leading newline, so the length is never
				// zero here.
				allBlocks.setLength(allBlocks.length() - 1);

				try
				{
					if(append)
					{
						// Appending reads the existing page and rewrites the whole file with the
						// new part added at the end.
						String existing = FileHelper.readFileToString(sectionRef);
						FileHelper.writeStringToFile(sectionRef, existing + allBlocks.toString());
					}
					else FileHelper.writeStringToFile(sectionRef, allBlocks.toString());
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
				append = false;
			}
		}
		FileHelper.revealInExplorer(outputFolder, FileHelper.RevealAction.OPEN);


		// CHECK BLOCK HELP URLS
		//-----------------------
		if(CHECK_HELP_URLS)
		{
			// Each help URL's tag set is computed once and reused for every block that points to
			// it.
			HashMap<String, HashSet<String>> urlBlockDocsMap = new HashMap<String, HashSet<String>>(); //Avoids parsing the same file twice.
			int incorrectBlockLinks = 0;

			int numberOfBlocks = 0;

			// This second walk counts every tag in every section, including those generation
			// skipped (Extensions, attribute getters and setters) and without the tag swaps, so
			// those blocks count against the total too.
			for(CategoryNode category : PaletteNode.primaryTree.getElements())
			{
				for(SectionNode section : category.getElements())
				{
					for(TreeNode node : section.getElements())
					{
						if(!(node instanceof BlockTagNode))
							continue;

						for(String tag : ((BlockTagNode) node).getTags())
						{
							numberOfBlocks++;
							Definition d = Definitions.fetch(tag);
							// The three checks run in order, and each failing block is counted
							// only once: no URL, wrong URL prefix, or a page with no anchor for
							// the tag.
							if(d.helpURL == null)
							{
								++incorrectBlockLinks;
								log.error("Palette block missing help url: " + tag);
							}
							else if(!d.helpURL.startsWith("http://www.blockdocs.example/blocks/viewCategory/"))
							{
								++incorrectBlockLinks;
								log.error("Palette block help url points to the wrong address: " + tag + " -> " + d.helpURL);
							}
							else if(!getBlockDocsAtURL(d.helpURL, urlBlockDocsMap).contains(tag))
							{
								++incorrectBlockLinks;
								log.error("The block documentation at \"" + d.helpURL + "\" doesn't include " + tag);
							}
						}
					}
				}
			}

			log.info("Finished checking block help links" + (CHECK_HELP_URLS_OFFLINE ? " (OFFLINE)." : "."));
			log.info((numberOfBlocks - incorrectBlockLinks) + " / " + numberOfBlocks + " blocks link to the correct documentation.");
			if(incorrectBlockLinks > 0)
			{
				log.error(incorrectBlockLinks + " / " + numberOfBlocks + " blocks are wrong!");
			}
		}
	}

	/**
	 * Maps each help URL to a page path relative to blockgen/block-reference. A URL with no entry
	 * yields an empty tag set, so every block using it is reported as wrong.
	 */
	private static HashMap<String, String> urlToOffline;

	static
	{
		urlToOffline = new HashMap<String, String>();
		//Actor
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/actor-fx", "actor/effects.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/actor-motion", "actor/motion.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/actor-position", "actor/position.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/actor-props", "actor/properties.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/actor-tween", "actor/tweening.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/actor-draw", "actor/draw.md");
		//Attributes
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/attributes-func", "attributes/functions.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/attributes-game", "attributes/game-attributes.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/attributes-lists", "attributes/lists.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/attributes-maps", "attributes/maps.md");
		//Behaviors
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/behavior-trigs", "behavior/triggers.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/behavior-atts", "behavior/attributes.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/behavior-state", "behavior/state.md");
		//Collisions
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/collision-points", "collision/points.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/collision-main", "collision/basic.md");
		//Custom
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/custom-main", "custom-blocks/main.md");
		//Drawing
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/drawing-transforms", "drawing/transforms.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/drawing-main", "drawing/drawing.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/drawing-styles", "drawing/styles.md");
		//Events
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/event-attributes", "events/attributes.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/event-basics", "events/basics.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/event-collisions", "events/collisions.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/event-input", "events/input.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/event-mobile", "events/mobile.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/event-screen", "events/screen.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/event-sound", "events/sound.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/event-time", "events/time.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/event-actors", "events/actors.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/event-advanced", "events/advanced.md");
		//Game Flow
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/flow-conditions", "flow/conditionals.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/flow-debug", "flow/debug.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/flow-loops", "flow/loops.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/flow-time", "flow/time.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/flow-advanced", "flow/advanced.md");
		//Game
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/game-screen", "game/screen.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/game-web", "game/web.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/game-flash", "game/flash.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/game-mobile", "game/mobile.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/game-saving", "game/saving.md");
		//Input
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/input-keymouse", "input/keymouse.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/input-mobile", "input/mobile.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/input-gamepad", "input/gamepad.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/input-joystick", "input/joystick.md");
		//Numbers & Text
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/number-trig", "numbers-text/trig.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/number-math", "numbers-text/math.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/number-text", "numbers-text/text.md");
		//Scene
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/scene-shaders", "scene/shaders.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/scene-view", "scene/view.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/scene-world", "scene/world.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/scene-actors", "scene/actors.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/scene-flow", "scene/flow.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/scene-regions", "scene/regions.md");
		//Sound and Images
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/sound-main", "sound-images/sound.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/image-change", "sound-images/change-images.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/image-main", "sound-images/images.md");
		urlToOffline.put("http://www.blockdocs.example/blocks/viewCategory/image-show", "sound-images/show-images.md");
    }

	/**
	 * Returns the set of anchor names found on the generated page for url. Read failures and
	 * unmapped URLs also cache an empty set, so each failure is logged only once.
	 */
	private static HashSet<String> getBlockDocsAtURL(String url, HashMap<String, HashSet<String>> urlBlockDocsMap)
	{
		if(urlBlockDocsMap.containsKey(url))
		{
			return urlBlockDocsMap.get(url);
		}

		HashSet<String> tagsFound = new HashSet<>();
		try
		{
			// Read the locally generated reference page for this url
			String offlinePath = urlToOffline.get(url);
			if(offlinePath == null)
				throw new IOException("No local reference page is mapped for this url");
			String response = FileHelper.readFileToString(new File("blockgen/block-reference", offlinePath));

			int i = -1;
			// Each anchor's tag is the text between the opening quote and the next quote: '<a
			// name="x"></a>' yields "x".
			while((i = response.indexOf("<a name=\"", i + 1)) != -1)
			{
				int j = i + "<a name=\"".length();
				String tag = response.substring(j, response.indexOf("\"", j + 1));
				tagsFound.add(tag);
			}
		}
		catch(IOException e)
		{
			log.error(e);
			log.error("Trying to read from url: " + url);
		}

		urlBlockDocsMap.put(url, tagsFound);
		return tagsFound;
	}

	//Image Capture
	//-------------
	private static BufferedImage captureGroupImage(Block b, Color bgColor)
	{
		int maxWidth = findMaxWidth(b, 0);
		int maxHeight = b.getPreferredHeight() + 5;

		BufferedImage img = new BufferedImage(maxWidth, maxHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics g = img.createGraphics();

		if(bgColor != null)
		{
			g.setColor(bgColor);
			g.fillRect(0, 0, maxWidth, maxHeight);
		}

		b.setNoClip(true);

		if(b.isWrapper())
			captureWrapper(b, g);
		else
		{
			recursiveDoLayout(b);
			b.paint(g);
		}

		b.setNoClip(false);
		g.dispose();

		return img;
	}

	/**
	 * Each nesting level adds 11 pixels to the child's width. Example: a 200-pixel wrapper holding
	 * a 195-pixel child gives max(200, 195 + 11) = 206.
	 */
	private static int findMaxWidth(Block b, int adjust)
	{
		int best = 0;

		if((b.isWrapper() || b.isEvent()) && b.getChildGroup().getNumBlocks() > 0)
		{
			best = Math.max(best, b.getBounds().width + adjust);

			for(Block b2 : b.getChildGroup().getBlocks())
			{
				best = Math.max(best, findMaxWidth(b2, adjust + 11));
			}
		}
		else
		{
			best = Math.max(best, b.getBounds().width + adjust);
		}

		return best;
	}

	/**
	 * The three parts are laid out and then stacked by translating g. The second translation is
	 * the brace height minus 1, so the bottom cap overlaps the brace by one pixel. The
	 * translations remain on g afterwards.
	 */
	private static void captureWrapper(Block wrap, Graphics g)
	{
		recursiveDoLayout(wrap);
		recursiveDoLayout(wrap.getBrace());
		recursiveDoLayout(wrap.getBottomCap());

		wrap.paint(g);
		g.translate(0, wrap.getBounds().height);
		wrap.getBrace().paint(g);
		g.translate(0, wrap.getBraceBounds().height - 1);
		wrap.getBottomCap().paint(g);
	}

	/**
	 * Lays out the container and, depth first, every descendant.
	 */
	private static void recursiveDoLayout(Container c)
	{
		c.doLayout();

		for(Component child : c.getComponents())
		{
			child.doLayout();

			if (child instanceof Container)
				recursiveDoLayout((Container)child);
		}
	}
	
	/**
	 * Builds lower-case alt text from the gui template tokens, each token preceded by a space.
	 * Example: tokens "move", "%0", "by", "%1", with field 0 a dropdown fixed to entry "Left" and
	 * field 1 unattached, give "move Left by " followed by field 1's type text. After punctuation
	 * is stripped and the case lowered, that becomes "move left by " plus that text.
	 */
	public static String parseBlockForAltText(Definition d, BlockPermutation bp)
	{
		String[] tokens = d.guiTemplate.split(" ");
		StringBuilder text = new StringBuilder();
		for(String s : tokens)
		{
			text.append(" ");
			switch(s)
			{
				case "[sp]":
					text.append(" "); // Deliberate spaces
					break;
				case "[pct]":
					text.append("%");
					break;
				case "\\leq":
					text.append("<=");
					break;
				case "\\geq":
					text.append(">=");
					break;
				case "\\neq":
					text.append("not =");
					break;
				case "\\eq":
					text.append("=");
					break;
				//Skip field when container button
				case "[custom-button]":
				case "[custom-button2]":
					break;
				default:
					if(s.startsWith("[sp:"))
					{
						text.append(" "); // 1-space indent
						break;
					}
					if(s.startsWith("[i:") || s.startsWith("[e:") || s.startsWith("[c:"))
					{
						// Markers starting with "[i:", "[e:" or "[c:" add no text of their own,
						// only the space appended before every token.
						break; // Icon/indent markers add no text
					}
					if(s.startsWith("%"))
					{
						// A "%" token without a digit after it, an index past the field count, or
						// a field with an attached definition all add nothing.
						if(s.length() > 1 && Character.isDigit(s.charAt(1)))
						{
							int i = parseField(s);
							if(i < d.fields.length)
							{
								if(d.fields[i] == AttributeType.DROPDOWN && bp.dropdownSelection != null
								   && bp.dropdownSelection[i] != -1)
								{
									text.append(d.dropdowns[i].getElementAt(bp.dropdownSelection[i]));
								}
								else if(d.attachedDefs[i] == null)
								{
									text.append(d.fields[i]);
								}
							}
						}
					}
					else
					{
						text.append(s);
					}
			}
		}
		
		String value = text.toString();

		// Each of the seven characters maps to a space at the same position, so brackets and
		// hyphens become word breaks before spaces are collapsed.
		value = StringUtils.replaceChars(value, "-_()[]:", "       ");

		//remove multiple spaces
		value = StringUtils.normalizeSpace(value);
		return value.toLowerCase(Locale.ENGLISH);
	}
	
	/**
	 * Reads the digits after the leading "%": "%12x" gives 12. Callers check that the second
	 * character is a digit, so the substring is never empty. A run of digits too long for an int
	 * throws NumberFormatException.
	 */
	private static int parseField(String s)
		throws NumberFormatException
	{
		int end = 1;
		while(end < s.length() && Character.isDigit(s.charAt(end)))
			end++;
		
		return Integer.parseInt(s.substring(1, end));
	}
}
