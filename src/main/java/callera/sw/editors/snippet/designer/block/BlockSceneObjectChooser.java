/*
 * Provides a dropdown field inside a snippet block for choosing which actor, joint or region the
 * block refers to: the last created one, the last collided actor, the current actor, a snippet
 * variable or a specific scene element. refreshChoices builds the localized entries and a parallel
 * choiceEnums array from the snippet kind and attribute type. Picking an entry runs the listener
 * in the nested UI class, which may open a variable or scene-element dialog, then stores
 * elementID, variableID, toDisplay and icon, redraws and resizes the parent block, and commits an
 * undoable edit. toCode turns the current choice into a script expression. Override mode hides the
 * combo and puts a BlockField in its place.
 */
package callera.sw.editors.snippet.designer.block;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingConstants;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;

import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.core.lib.Game;
import callera.core.lib.actor.ActorInstance;
import callera.core.lib.joints.CalleraJointDef;
import callera.core.lib.scene.Region;
import callera.core.lib.scene.SceneModel;
import callera.core.lib.scene.TerrainRegion;
import callera.sw.SW;
import callera.sw.app.TaskManager;
import callera.sw.editors.behavior.ActorAction;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.editors.scene.SceneTab;
import callera.sw.editors.scene.regions.RegionSelection;
import callera.sw.editors.scene.regions.TerrainRegionSelection;
import callera.sw.editors.scene.select.ActorSelection;
import callera.sw.editors.scene.select.JointSelection;
import callera.sw.editors.scene.select.Selection;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.EditArea;
import callera.sw.editors.snippet.designer.codebuilder.CodeBuilder;
import callera.sw.editors.snippet.vars.VariableChooser;
import callera.sw.loc.LanguagePack;

public class BlockSceneObjectChooser extends JComboBox<String> implements AbstractField, BlockFieldOverride
{
	private static final Logger log = Logger.getLogger(BlockSceneObjectChooser.class);
	
	private static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * Icon size and padding handed to every ActorAction factory call in update and pickElement.
	 */
	private static final int ICON_WIDTH = 16;
	private static final int ICON_HEIGHT = 16;
	private static final int ICON_PADDING = 1;
	
	/**
	 * Kinds of reference the field can hold; UNSELECTED is the state whenever no entry of the
	 * current choiceEnums is selected.
	 */
	public enum ComboChoice
	{
		UNSELECTED,
		LAST_CREATED,
		LAST_COLLIDED,
		VARIABLE,
		SCENE_ELEMENT,
		THIS_ACTOR,
	}
	
	/**
	 * Preferred width at the last redraw, used to work out how far the parent block grows or
	 * shrinks; -1 means it was never measured.
	 */
	private int oldWidth = -1;
	private final Block block;
	private EditArea editArea;
	private ISnippet model;
	private final DefaultComboBoxModel<String> comboModel;
	/**
	 * Scene element and variable IDs use -1 for none; choseElement and choseVariable test these
	 * IDs, not choice.
	 */
	private int elementID = -1;
	private int variableID = -1;
	/**
	 * Text shown for the VARIABLE and SCENE_ELEMENT choices; other choices display the entry text
	 * itself.
	 */
	public String toDisplay;
	private AttributeType type;
	private Icon icon;
	private BSOCHudComboBoxUI ui;
	/**
	 * Parallel arrays: combo entry i maps to choiceEnums[i], so both must keep the same length and
	 * order.
	 */
	private String[] choices;
	private ComboChoice[] choiceEnums;
	private ComboChoice choice;
	private boolean hasChooser;
	/**
	 * Block resizing in updateDisplayedItem happens only after finish() has set this.
	 */
	private boolean finish = false;
	public Color drawColor = Color.LIGHT_GRAY;
	public Color drawTextColor = Color.LIGHT_GRAY.brighter();
	/**
	 * Cleared by setSelectedNoAction so the combo listener returns at once while a value is
	 * loaded.
	 */
	private boolean triggerActionListener = true;
	
	//Storing this object creates downside as well as upside.
	//When we set the type of the blockfield, we lose state.
	//However, if we don't use a blockfield, we can't override the block properly :(
	private final BlockField bf;
	/**
	 * True while bf has replaced this combo inside the block.
	 */
	private boolean overridden;
	
	/**
	 * Passes the area on to bf; when the area's snippet differs from the current one it is adopted
	 * and the entries are rebuilt, since they depend on the snippet kind. A null area leaves the
	 * snippet unchanged.
	 */
	public void setEditArea(EditArea area)
	{
		editArea = area;
		bf.setEditArea(area);
		
		if(area != null && area.getSnippet() != model)
		{
			model = area.getSnippet();
			refreshChoices();
		}
	}
	
	/**
	 * The custom UI, and with it the listener it creates, is set only after refreshChoices, so
	 * selections made during construction do not reach this class's listener. editArea is also
	 * still null during that call, so the THIS_ACTOR default is not applied here.
	 */
	public BlockSceneObjectChooser(Block block, ISnippet model, EditArea editArea, AttributeType type)
	{
		super(new DefaultComboBoxModel<String>());
		comboModel = (DefaultComboBoxModel<String>) getModel();
		this.model = model;
		this.type = type;
		choice = ComboChoice.UNSELECTED;
		refreshChoices();
		finish = false;
		setUI(ui = new BSOCHudComboBoxUI(this));
		
		//Reattach the block so that it properly expands and shrinks.
		this.block = block;
		this.editArea = editArea;
		bf = new BlockField(editArea, block, type, -1);
	}
	
	/**
	 * Example: an actor snippet with ACTOR type gets four entries mapping to LAST_CREATED,
	 * LAST_COLLIDED, VARIABLE and THIS_ACTOR; a scene event gets three, with SCENE_ELEMENT in the
	 * middle.
	 */
	private void refreshChoices()
	{
		boolean isSceneEvent = model != null && model.isAttachedSceneEvent();
		boolean isActorSnippet = model != null && model.isActor();
		hasChooser = isSceneEvent;
		
		if (type == AttributeType.ACTOR)
		{
			if (isSceneEvent)
			{
				choices = new String[]{ lang.get("scene.lcactor"), lang.get("scene.cactor"), lang.get("block.actorvar") };
			}
			else if(isActorSnippet)
			{	
				choices = new String[]{ lang.get("scene.lcactor"), lang.get("block.lastcollideactor"), lang.get("block.actorvar"), lang.get("block.thisactor") };
			}
			else
			{
				choices = new String[]{ lang.get("scene.lcactor"), lang.get("block.actorvar") };
			}
		}
		
		else if (type == AttributeType.JOINT)
		{
			if (isSceneEvent)
			{
				choices = new String[]{ lang.get("scene.lcjoint"), lang.get("scene.cjoint"), lang.get("block.actorvar") };
			}
			else
			{
				choices = new String[]{ lang.get("scene.lcjoint"), lang.get("block.actorvar") };
			}
		}
		
		else if (type == AttributeType.REGION)
		{
			if (isSceneEvent)
			{
				choices = new String[]{ lang.get("scene.lcregion"), lang.get("scene.cregion"), lang.get("block.actorvar")};
			}
			else
			{
				choices = new String[]{ lang.get("scene.lcregion"), lang.get("block.actorvar") };
			}
		}
		
		// Saved so the same choice can be reselected once the entries are rebuilt.
		ComboChoice oldChoice = choice;
		
		//Probably a better way to completely re-load the contents.
		//Look into custom models.
		if(comboModel.getSize() > 0)
		{
			comboModel.removeAllElements();
		}
		
		for(String s : choices)
		{
			comboModel.addElement(s);
		}
		
		// The enum array is chosen separately from the text array, so any change to one branch
		// above needs a matching change here.
		if(isSceneEvent)
		{
			choiceEnums = new ComboChoice[] { ComboChoice.LAST_CREATED, ComboChoice.SCENE_ELEMENT, ComboChoice.VARIABLE };
		}
		
		else if (type == AttributeType.ACTOR && isActorSnippet)
		{
			choiceEnums = new ComboChoice[]{ ComboChoice.LAST_CREATED, ComboChoice.LAST_COLLIDED, ComboChoice.VARIABLE, ComboChoice.THIS_ACTOR };			
		}
		
		else
		{
			choiceEnums = new ComboChoice[] { ComboChoice.LAST_CREATED, ComboChoice.VARIABLE};
		}

		// The first refresh with an edit area, for an ACTOR field in an actor snippet, defaults to
		// THIS_ACTOR.
		if (oldChoice == ComboChoice.UNSELECTED && editArea != null && model != null && model.isActor() && type == AttributeType.ACTOR)
		{
			log.info("Set to this actor");
			setSelected(ComboChoice.THIS_ACTOR);
		}
		else
		{
			// A VARIABLE choice becomes UNSELECTED. Other choices are kept only if the new
			// choiceEnums still holds them; for example, SCENE_ELEMENT falls back to UNSELECTED in
			// an actor snippet because it is absent there.
			if (oldChoice == ComboChoice.VARIABLE)
			{
				setSelected(ComboChoice.UNSELECTED);
			}
			else
			{
				setSelected(oldChoice);
			}
			
			toDisplay = lang.get("block.choose.region");
		}
	}
	
	/**
	 * Try to set the combo box to select the given choice.  If the choice is invalid, ComboChoice.UNSELECTED is set instead.
	 * @param choice
	 */
	public void setSelected(ComboChoice choice)
	{	
		//TODO - Error handling
		int selectedIndex = ArrayUtils.indexOf(choiceEnums, choice);
		// ArrayUtils.indexOf returns -1 for a missing choice, and setSelectedIndex(-1) clears the
		// combo selection, matching the UNSELECTED state set below.
		setSelectedIndex(selectedIndex);
		
		if(selectedIndex != -1)
		{
			this.choice = choice;
		}
		else
		{
			this.choice = ComboChoice.UNSELECTED;
		}
	}
	
	/**
	 * Calling .setSelectedIndex, .setSelectedChoice will trigger the ActionListener.
	 * Use this method to avoid triggering the action listener, for instance if you are loading the field rather than intentionally changing its value.
	 * @param choice
	 */
	public void setSelectedNoAction(ComboChoice choice)
	{
		// The flag is restored right after, so only selections made inside setSelected skip the
		// listener.
		triggerActionListener = false;
		setSelected(choice);
		triggerActionListener = true;
	}
	
	/**
	 * Enables block resizing on later redraws; before it is called, redraws only size the combo
	 * itself.
	 */
	public void finish()
	{
		finish = true;
	}
	
	/**
	 * The UI reads these fields through its getters, so they must be stored before updateFontColor
	 * runs.
	 */
	public void refreshColor(Color drawColor, Color drawTextColor)
	{
		this.drawColor = drawColor;
		this.drawTextColor = drawTextColor;
		ui.updateFontColor();
	}
	
	/**
	 * Copies another chooser's selection state into this one; arguments of any other type are
	 * ignored.
	 */
	@Override
	public void setTo(Block parent, AbstractField f)
	{
		if(f instanceof BlockSceneObjectChooser)
		{
			BlockSceneObjectChooser field = (BlockSceneObjectChooser) f;
			// The width is taken before any state changes, so the later redraw can resize the
			// block by the difference.
			oldWidth = getPreferredSize().width;
			elementID = field.elementID;
			variableID = field.variableID;
			toDisplay = field.toDisplay;
			type = field.type;
			icon = field.icon;
			hasChooser = field.hasChooser;
			setSelectedNoAction(field.getSelected());
			
			// The name is looked up in this chooser's own snippet; if the variable is missing
			// there, the copied text stays.
			if(model != null && variableID >= 0)
			{
				HashMap<Integer, IVariable> vars = model.getVariables();
				
				if(vars != null)
				{
					IVariable var = vars.get(variableID);
					
					if(var != null)
					{
						toDisplay = var.getDisplayName();
					}
				}
			}
			
			// A source overridden by a nested block passes a clone of that block to the parent
			// instead of redrawing this combo.
			if (field.isOverridden() && field.getBlockField().hasNested())
			{
				Block cloned = field.getBlockField().getNested().clone(false);
				parent.addBlock(cloned, this);
			}
			else
			{
				ui.updateDisplayedItem(false);
			}
		}
	}
	
	public int getElementID()
	{
		return elementID;
	}
	
	public int getVariableID()
	{
		return variableID;
	}
	
	public String getTagName()
	{
		return type.name();
	}
	
	public ComboChoice getSelected()
	{
		return choice;
	}
	
	/**
	 * Requires a non-null snippet, since its variables are read directly; an unknown ID shows the
	 * localized nothing text.
	 */
	public void setVariable(AttributeType type, int variableID)
	{
		this.variableID = variableID;
		this.type = type;
		
		IVariable var = model.getVariables().get(variableID);
		
		if(var != null)
		{
			toDisplay = var.getDisplayName();
		}
		else
		{
			log.warn("Couldn't set dropdown text because attribute doesn't exist.");
			toDisplay = lang.get("globals.nothing");
		}
		oldWidth = 0;
		// Selecting without the listener avoids opening the variable dialog again and recording an
		// undo edit.
		setSelectedNoAction(ComboChoice.VARIABLE);
		ui.updateDisplayedItem(true);
	}
	
	/**
	 * Only the ID is stored here; update() then reloads the scene to resolve the display text and
	 * icon.
	 */
	public void setObject(AttributeType type, int elementID)
	{
		this.elementID = elementID;
		this.type = type;
		setSelectedNoAction(ComboChoice.SCENE_ELEMENT);
		update();
	}
	
	public ISnippet getSnippet()
	{
		return model;
	}
	
	public boolean choseElement()
	{
		return elementID >= 0;
	}
	
	public boolean choseVariable()
	{
		return variableID >= 0;
	}

	public boolean choseLastCreated()
	{
		return choice == ComboChoice.LAST_CREATED;
	}
	
	public boolean choseLastCollided()
	{
		return choice == ComboChoice.LAST_COLLIDED;
	}
	
	/**
	 * Clearing both IDs makes choseElement and choseVariable false for the fixed choices; the same
	 * holds for the two methods below.
	 */
	public void selectThisActor()
	{
		elementID = -1;
		variableID = -1;
		setSelected(ComboChoice.THIS_ACTOR);
		ui.updateDisplayedItem(true);
	}
	
	public void selectLastCollided()
	{
		elementID = -1;
		variableID = -1;
		setSelected(ComboChoice.LAST_COLLIDED);
		ui.updateDisplayedItem(true);
	}
	
	public void selectLastCreated()
	{
		elementID = -1;
		variableID = -1;
		setSelected(ComboChoice.LAST_CREATED);
		ui.updateDisplayedItem(true);
	}
	
	/*
	 * Called when setval is pasted, or maybe dragged in.
	 * 
	 * If editor scene, load the model up.
	 * If not, load the bytes from disk
	 * Find out what the element describes.
	 *  
	 */
	public void update()
	{
		update(true);
	}
	
	/**
	 * Resolves elementID in the snippet's scene and refreshes the icon, text and ID from the found
	 * object. Returns without changes when there is no snippet, the scene is unknown or loading
	 * fails; when no object matches, text and icon are left as they were.
	 */
	public void update(boolean init)
	{
		if(getSnippet() == null)
		{
			return;
		}
		
		int sceneID = getSnippet().getSceneID();

		log.debug("Fetching element " + elementID + " from scene " + sceneID);

		JFrame parentFrame = SW.get();
		ActorAction action = null;
		
		// The action kind follows the attribute type and decides both the icon and which selection
		// branch below applies.
		if(type == AttributeType.ACTOR)
		{
			action = ActorAction.createActorAction(parentFrame, null, ICON_WIDTH, ICON_HEIGHT, ICON_PADDING);
		}

		else if(type == AttributeType.REGION)
		{
			action = ActorAction.createRegionAction(parentFrame, null, ICON_WIDTH, ICON_HEIGHT, ICON_PADDING);
		}
		
		else if(type == AttributeType.JOINT)
		{
			action = ActorAction.createJointAction(parentFrame, null, ICON_WIDTH, ICON_HEIGHT, ICON_PADDING);
		}
		
		SceneModel sceneModel = Game.getGame().getScene(sceneID);
		EditorSceneModel editorSceneModel = null;
		
		Selection selection = null;
		
		if(sceneModel == null)
		{
			log.debug("Could not load scene model for ID " + sceneID + ".");
			return;
		}
		
		//Could just ask for the SceneMouseInterface.
		if(SW.get().getWorkspace().isResourceOpen(sceneModel))
		{
			SceneTab tab = (SceneTab) SW.get().getWorkspace().getDocumentForResource(sceneModel).getResourceEditor().getEditorComponent();
			editorSceneModel = tab.getCanvas().getModel();
		}
		else
		{
			try
			{
				sceneModel.load();
			}
			catch (IOException e)
			{
				log.error(e.getMessage(), e);
				return;
			}
			editorSceneModel = new EditorSceneModel(null, sceneModel);
		}

		if(type == AttributeType.ACTOR)
		{
			selection = editorSceneModel.getActor(elementID);
		}
		else if(type == AttributeType.JOINT)
		{
			selection = editorSceneModel.getJointSelection(elementID);
		}
		else if(type == AttributeType.REGION)
		{
			selection = editorSceneModel.getRegionSelection(elementID);
		}
		
		// The action is refreshed with the selection before its icon is read below.
		action.refresh(selection);
		
		if(selection != null)
		{
			icon = action.getIcon();
		
			if(action.isWorkingWithActors())
			{
				ActorSelection as = ((ActorSelection) selection);
				ActorInstance ai = as.getActor();
				
				elementID = as.getActor().getID();
				// The actor's type name and instance ID are joined with a space, e.g. type Ball
				// with ID 3 gives "Ball 3", and passed into the localized template.
				toDisplay = lang.get("actor.rollovershort", ai.getActorType().getName() + " " + ai.getID());
			}
			else if(action.isWorkingWithJoints())
			{
				JointSelection js = (JointSelection) selection;
				CalleraJointDef j = js.joint;
				elementID = ((JointSelection) selection).getJoint().ID;
				toDisplay = lang.get("actor.rollovershort", j.name);
			}
			else if(action.isWorkingWithRegions())
			{
				RegionSelection rs =  (RegionSelection) selection;
				Region ri = rs.getRegion();
				elementID = ((RegionSelection)selection).getRegion().getID();
				toDisplay = lang.get("actor.rollovershort", ri.getName());
			}
			else if(action.isWorkingWithTerrainRegions())
			{
				TerrainRegionSelection rs =  (TerrainRegionSelection) selection;
				TerrainRegion ri = rs.getTerrainRegion();
				elementID = ((TerrainRegionSelection)selection).getTerrainRegion().getID();
				toDisplay = lang.get("actor.rollovershort", ri.getName());
			}
			
			// init is passed through, so resetTextAndIcon calling update(false) may resize the
			// block.
			ui.updateDisplayedItem(init);
		}
	}
	
	public void updateDisplay()
	{
		ui.updateDisplayedItem(true);
	}

	/*
	 * Possible output:
	 * Actor of Type ___
	 * Last collided with
	 * Region ___
	 * Variable ___
	 */
	public void toCode(CodeBuilder builder)
	{
		// Example: a REGION field with SCENE_ELEMENT and element 7 appends "getRegion(", 7 and
		// ")". LAST_COLLIDED and THIS_ACTOR ignore the type; a missing variable or the UNSELECTED
		// choice mark the builder with an error.
		switch(choice)
		{
			case VARIABLE:
				IVariable var = model.getVariables().get(variableID);
				
				if(var != null)
				{
					builder.append(var.getName());
				}
				else
					builder.error();
				
				break;
				
			case SCENE_ELEMENT:
				switch(type)
				{
					case JOINT:
						builder.append("getJoint(", elementID, ")");
						break;
		
					case REGION:
						builder.append("getRegion(", elementID, ")");
						break;				
					case ACTOR:
						builder.append("getActor(", elementID, ")");
						break;
						
					default:
						log.warn("Unexpected attribute type: " + type);
						break;
				}
				break;
				
			case LAST_CREATED:
				switch(type)
				{
					case JOINT:
						// The last created joint is read from a field, while the region and actor
						// cases call methods.
						builder.append("Script.lastCreatedJoint");
						break;
						
					case REGION:
						builder.append("getLastCreatedRegion()");
						break;				
					case ACTOR:
						builder.append("getLastCreatedActor()");
						break;
						
					default:
						log.warn("Unexpected attribute type: " + type);
						break;
				} 
				break;
				
			case LAST_COLLIDED:
				builder.append("actor.getLastCollidedActor()");
				break;
				
			case THIS_ACTOR:
				builder.append("actor");
				break;
				
			default:
				builder.error();
				log.warn("Unexpected attribute type: " + choice);
				break;
		}
	}
	
	/* Interface Implementations */
	
	@Override
	public void disableField()
	{
		setEditable(false);
	}
	
	//Sets variable names & such
	public void resetTextAndIcon()
	{
		if(choseVariable())
		{
			IVariable var = model.getVariables().get(variableID);
			toDisplay = var != null ? var.getDisplayName() : lang.get("globals.nothing");
			icon = null;
		}
		else if (choseElement())
		{
			update(false);
		}
	}
	
	/**
	 * Hand into the field changed button rendering.
	 */
	private static final class BSOCHudComboBoxUI extends BlockHudComboBoxUI
	{
		private final BlockSceneObjectChooser bsoc;
		
		public BSOCHudComboBoxUI(BlockSceneObjectChooser bsoc)
		{
			this.bsoc = bsoc;
		}
		
		@Override
		protected JComboBox<String> getBlockCombo()
		{
			return bsoc;
		}

		@Override
		protected Color getDrawColor() 
		{
			return bsoc.drawColor;
		}
		
		@Override
		protected Color getDrawTextColor() 
		{
			return bsoc.drawTextColor;
		}
		
		@Override
		protected Icon getIcon()
		{
			return bsoc.icon;
		}
		
		/**
		 * Picks the text by choice, sizes the combo to it at a fixed height of 20, and once finish
		 * is set resizes the parent block by the width change.
		 */
		@Override
		public void updateDisplayedItem(boolean init)
		{
			// Nothing happens before the arrow button exists or while the combo has no entries.
			if(arrowButton == null || comboBox.getModel().getSize() == 0)
			{
				return;
			}
			String displayValue = "";
			
			if (bsoc.choice == ComboChoice.UNSELECTED)
			{
				if(bsoc.type == AttributeType.ACTOR)
				{
					displayValue = lang.get("block.choose.actor");
				}
				if(bsoc.type == AttributeType.JOINT) 
				{
					displayValue =  lang.get("block.choose.joint");
				}
				else if (bsoc.type == AttributeType.REGION)
				{
					displayValue = lang.get("block.choose.region");
				}
				
				// Every choice except SCENE_ELEMENT clears the stored icon, so later width math
				// adds no icon space.
				bsoc.icon = null;
				arrowButton.setIcon(null);
			}
			else if(bsoc.choice == ComboChoice.VARIABLE)
			{
				displayValue = bsoc.toDisplay;
				bsoc.icon = null;
				arrowButton.setIcon(null);
			}
			else if (bsoc.choice == ComboChoice.SCENE_ELEMENT)
			{
				displayValue = bsoc.toDisplay;
				if(bsoc.icon != null)
				{
					arrowButton.setIcon(bsoc.icon);
					arrowButton.setHorizontalTextPosition(SwingConstants.TRAILING);
					arrowButton.setIconTextGap(5);
				}	
			}
			else
			{
				displayValue = String.valueOf(comboBox.getSelectedItem());
				bsoc.icon = null;
				arrowButton.setIcon(null);
			}
			
			// Example: text 60 pixels wide with an icon gives 85, and arrow insets of 2 and 2 make
			// 89, set as minimum, preferred and maximum width.
			int newWidth = getDisplayWidth(displayValue);
			
			if(bsoc.icon != null)
			{
				newWidth += 25;
			}

			Insets arrowButtonInsets = arrowButton.getInsets();
			newWidth += arrowButtonInsets.left + arrowButtonInsets.right;
			arrowButton.setText(displayValue);
			arrowButton.setFont(arrowButton.getFont().deriveFont(10.0f));

			Dimension d = new Dimension(newWidth, 20);
			comboBox.setMinimumSize(d);
			comboBox.setPreferredSize(d);
			comboBox.setMaximumSize(d);
			comboBox.revalidate();

			if(bsoc.finish)
			{		
				// On a later redraw the block changes by the new preferred width minus oldWidth,
				// e.g. 89 minus 80 expands it by 9. A zero change does nothing, and each nonzero
				// change is followed by a call with 0.
				if(bsoc.oldWidth > -1 && !init)
				{
					int dx = comboBox.getPreferredSize().width - bsoc.oldWidth;
					if(dx > 0)
					{
						bsoc.block.expand(null, null, dx);
						bsoc.block.expand(null, null, 0);
					}
					if (dx < 0)
					{
						bsoc.block.expand(null, null, dx);
						bsoc.block.expand(null, null, 0);
					}
				}
				else
				{
					// On the first draw, the change is measured against the combo's current actual
					// width instead.
					if(bsoc.block != null && first)
					{
						int dx = newWidth - bsoc.getSize().width;
						bsoc.block.expand(null, null, dx);
						bsoc.block.expand(null, null, 0);
					}
				}
			}

			// Stored for the next redraw's difference; clearing first means the first-draw path is
			// taken once.
			bsoc.oldWidth = comboBox.getPreferredSize().width;
			first = false;
		}

		@Override
		protected ActionListener createComboBoxListener() 
		{
			return new ActionListener()
			{
				// Maps the selected index through choiceEnums, with an out-of-range index counting
				// as UNSELECTED. VARIABLE and SCENE_ELEMENT open a dialog and go back to the old
				// choice on cancel; other choices clear both IDs. A change in choice or either ID
				// is then committed as an undoable edit.
				public void actionPerformed(ActionEvent e)
				{
					//Don't do anything if set methods are used.
					if(!bsoc.triggerActionListener)
					{
						return;
					}
					
					// Captured before any change so the edit can restore them.
					int oldEID = bsoc.getElementID();
					int oldVID = bsoc.getVariableID();
					ComboChoice oldChoice = bsoc.choice;
					
					int index = bsoc.getSelectedIndex();
					ComboChoice newChoice;
					if(index >= 0 && index < bsoc.getItemCount())
					{
						newChoice = bsoc.choiceEnums[bsoc.getSelectedIndex()];
					}
					else
					{
						//This occurs when the combo box is unselected.
						newChoice = ComboChoice.UNSELECTED;
					}
					
					if(newChoice == ComboChoice.VARIABLE)
					{
						log.debug("Attribute Chooser");
						if(pickVariable(bsoc))
						{
							bsoc.setSelected(newChoice);
							log.debug("Set Index to: " + bsoc.getSelectedIndex());
						}
						else
						{
							bsoc.setSelected(oldChoice);
						}
					}
					else if(newChoice == ComboChoice.SCENE_ELEMENT)
					{
						log.debug("Actor/Region/Joint Chooser");
						if(pickElement(bsoc))
						{
							bsoc.setSelected(newChoice);
							log.debug("Set choice to: " + bsoc.getSelected());
						}
						else
						{
							bsoc.setSelected(oldChoice);
						}
					}
					else
					{
						//We set elementID & variableID here b/c getting if these have changed is easier than setting them in the conditional below.
						if(bsoc.editArea != null)
						{
							bsoc.editArea.markDirty();
						}
						
						bsoc.elementID = -1;
						bsoc.variableID = -1;
						bsoc.setSelected(newChoice);
						// The base class's first flag selects the initial-draw sizing path only
						// once.
						if(first)
						{
							updateDisplayedItem(true);
							first = false;
						}
						else
						{
							updateDisplayedItem(false);
						}
					}
			
					// Edits are recorded only when the area belongs to a panel, which provides the
					// undo manager.
					if(bsoc.editArea != null && bsoc.editArea.getParentPanel() != null)
					{
						int newEID = bsoc.getElementID();
						int newVID = bsoc.getVariableID();
						
						if(newEID != oldEID || newVID != oldVID || newChoice != oldChoice)
						{
							EditDropdown edit = bsoc.new EditDropdown(oldChoice, oldEID, oldVID, newChoice, newEID, newVID);
							bsoc.editArea.getParentPanel().getUndoManager().commitEdit(edit);
						}
					}
				}
			};
		}
		
		/**
		 * Returns false without showing a dialog when there is no snippet or edit area; a negative
		 * ID from the dialog counts as cancel. On success the choice is VARIABLE and the element
		 * ID is cleared.
		 */
		private static boolean pickVariable(BlockSceneObjectChooser cb)
		{
			if(cb.getSnippet() == null || cb.editArea == null)
			{
				return false;
			}

			// The dialog call is wrapped by the task manager's pre and post calls.
			TaskManager.preShowDialog();
			int vID = VariableChooser.showDialog(cb.model, cb.type);
			TaskManager.postShowDialog();
			
			if(vID >= 0)
			{
				cb.variableID = vID;
				cb.editArea.markDirty();
				cb.choice = ComboChoice.VARIABLE;
				cb.toDisplay = cb.model.getVariables().get(vID).getDisplayName();
				cb.ui.updateDisplayedItem(false);
				cb.elementID = -1;
				return true;
			}		
			
			return false;
		}

		/**
		 * Same preconditions as pickVariable; the scene chooser is opened through the action, and
		 * its resulting selection decides success. On success the choice is SCENE_ELEMENT and the
		 * variable ID is cleared.
		 */
		private static boolean pickElement(BlockSceneObjectChooser cb)
		{
			if(cb.getSnippet() == null || cb.editArea == null)
			{
				return false;
			}
			
			int sceneID = cb.getSnippet().getSceneID();
		
			JFrame parentFrame = SW.get();
			ActorAction action = null;
			
			if(cb.type == AttributeType.ACTOR)
			{
				action = ActorAction.createActorAction(parentFrame, null, ICON_WIDTH, ICON_HEIGHT, ICON_PADDING);
			}
			
			else if(cb.type == AttributeType.REGION)
			{
				action = ActorAction.createRegionAction(parentFrame, null, ICON_WIDTH, ICON_HEIGHT, ICON_PADDING);
			}
			
			else if(cb.type == AttributeType.JOINT)
			{
				action = ActorAction.createJointAction(parentFrame, null, ICON_WIDTH, ICON_HEIGHT, ICON_PADDING);
			}
		
			TaskManager.preShowDialog();
			action.refresh(action.chooseType(sceneID));
			TaskManager.postShowDialog();
			
			Selection selection = action.getSelected();
			
			if(selection != null)
			{
				cb.editArea.markDirty();
				cb.icon = action.getIcon();
				
				if(action.isWorkingWithActors())
				{
					ActorSelection as = ((ActorSelection) selection);
					ActorInstance ai = as.getActor();
					cb.elementID = as.getActor().getID();
					cb.toDisplay = lang.get("actor.rollovershort", ai.getActorType().getName() + " " + ai.getID());
				}
				else if(action.isWorkingWithJoints())
				{
					JointSelection js = (JointSelection) selection;
					CalleraJointDef j = js.joint;
					cb.elementID = ((JointSelection) selection).getJoint().ID;
					cb.toDisplay = lang.get("actor.rollovershort", j.name);
				}
				else if(action.isWorkingWithRegions())
				{
					RegionSelection rs = (RegionSelection) selection;
					Region ri = rs.getRegion();
					cb.elementID = ((RegionSelection) selection).getRegion().getID();
					cb.toDisplay = lang.get("actor.rollovershort", ri.getName());
				}
				else if(action.isWorkingWithTerrainRegions())
				{
					TerrainRegionSelection rs = (TerrainRegionSelection) selection;
					TerrainRegion ri = rs.getTerrainRegion();
					cb.elementID = ((TerrainRegionSelection) selection).getTerrainRegion().getID();
					cb.toDisplay = lang.get("actor.rollovershort", ri.getName());
				}
				
				cb.choice = ComboChoice.SCENE_ELEMENT;
				cb.ui.updateDisplayedItem(false);
				cb.variableID = -1;
				return true;
			}
			return false;
		}
		
		@Override
		public void paint(Graphics g, JComponent c)
		{
			// An overridden field is not painted, so only the BlockField that replaces it shows.
			if (!(c instanceof BlockFieldOverride) || ((BlockFieldOverride)c).isOverridden() == false) {
				super.paint(g,c);
			}
		}
	}

	@Override
	public boolean isOverridden()
	{
		return overridden;
	}
	@Override
	public BlockField getBlockField()
	{
		return bf;
	}
	/**
	 * When turned on, the combo is disabled and hidden and bf is inserted at the combo's own
	 * z-order index so it takes its place in the block; when turned off, bf is removed.
	 */
	@Override
	public void setOverride(boolean override)
	{
		setEnabled(!override);
		setVisible(!override);
		overridden = override;
		if (override)
		{
			int index = block.getComponentZOrder(this);
			block.add(bf, index);
			validate();
		}
		else
		{
			block.remove(bf);
		}
	}
	@Override
	public Dimension getBFOSize()
	{
		return getPreferredSize();
	}
	@Override
	public Rectangle getBFOBounds()
	{
		return getBounds();
	}
	
	/**
	 * Undoable record of the choice and both IDs before and after a dropdown change.
	 */
	private final class EditDropdown extends AbstractUndoableEdit
	{
		private final int newEID;
		private final int newVID;
		private final ComboChoice newChoice;
		
		private final int oldEID;
		private final int oldVID;
		private final ComboChoice oldChoice;
		
		public EditDropdown(ComboChoice oldI, int oldE, int oldV, ComboChoice newI, int newE, int newV)
		{
			oldChoice = oldI;
			newChoice = newI;
			oldEID = oldE;
			newEID = newE;
			oldVID = oldV;
			newVID = newV;
		}
		
		@Override
		public void undo() throws CannotUndoException
		{
			// super.undo() runs first and throws when the edit cannot be undone, leaving the
			// fields untouched.
			super.undo();
			elementID = oldEID;
			variableID = oldVID;
			// Selecting without the listener keeps undo from opening dialogs or recording a new
			// edit; the text and icon are then rebuilt from the restored IDs.
			setSelectedNoAction(oldChoice);
			resetTextAndIcon();
			if(ui.first)
			{
				ui.updateDisplayedItem(true);
				ui.first = false;
			}
			else
			{
				ui.updateDisplayedItem(false);
			}
		}
	
		@Override
		public void redo() throws CannotRedoException
		{
			// Mirrors undo with the new values, again selecting without firing the listener.
			super.redo();
			elementID = newEID;
			variableID = newVID;
			setSelectedNoAction(newChoice);
			resetTextAndIcon();
			if(ui.first)
			{
				ui.updateDisplayedItem(true);
				ui.first = false;
			}
			else
			{
				ui.updateDisplayedItem(false);
			}
		}
	}
}
