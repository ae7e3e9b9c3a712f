/*
 * Builds the editor's table of named UI actions and switches them on and off as the editor's state
 * changes. One Actions instance, reached through SW.get().getActions(), owns a map from string key
 * to SAction. The static loadActions fills that instance once; each entry gets a category string,
 * a label looked up in the language pack under the same key, and an optional icon path. The static
 * state methods (gameOpened, gameClosed, sceneOpened, snippetOpened and the rest) look up fixed
 * keys through getAction and set each one's enabled flag, so every key they use must already be
 * registered by loadActions. gameClosed ends by calling allScenesClosed, so closing a game also
 * turns off the scene editing actions.
 */
package callera.sw.actions;

import java.util.HashMap;

import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.app.modes.AppCapabilities;
import callera.sw.loc.LanguagePack;

/**
 * The same string serves as the map key and as the language pack key for the visible label.
 * Renaming a key here therefore changes both which entry callers find and which translation is
 * shown.
 */
public final class Actions
{
	/**
	 * Fetched once when the class is initialised and shared by every instance and static method.
	 * The labels built in add and the kit conversion texts chosen in gameClosed and gameOpened all
	 * come from it.
	 */
	private static final LanguagePack lang = LanguagePack.get();
	/**
	 * Maps an action key to its SAction. A HashMap holds one value per key, so a later put under
	 * an existing key replaces the earlier action. Iteration order does not follow registration
	 * order.
	 */
	private final HashMap<String,SAction> actions;

	/**
	 * Starts empty. get returns null for every key until loadActions, register or the private add
	 * methods fill the map.
	 */
	public Actions()
	{
		actions = new HashMap<String, SAction>();
	}

	/**
	 * Registers every built-in action on the instance owned by SW. SW.get() must already return an
	 * object whose getActions() is non-null before this runs. Each call goes through addAction,
	 * which resolves SW.get().getActions() again, and then through add, which reads the label from
	 * the language pack once, at registration. Order matters only for repeated keys, because the
	 * last put wins. For example, tools.camera is registered twice in the toolbox group, and the
	 * map keeps the second entry with res/common/camera.png.
	 */
	public static void loadActions()
	{
		// These two entries use their own key as their category string and carry no icon, so they
		// go through the two-argument add.
		addAction("progress", "progress");
		addAction("statusbar", "statusbar");

		// Toolbox entries share the tools.type category. Each icon argument is a resource path
		// string passed unchanged to the SAction constructor.
		addAction("tools.type", "tools.select", "res/toolbox/select.png");
		addAction("tools.type", "tools.pencil", "res/toolbox/pencil.png");
		addAction("tools.type", "tools.rectangle", "res/toolbox/rectangle.png");
		addAction("tools.type", "tools.eraser", "res/toolbox/eraser.png");
		addAction("tools.type", "tools.fill", "res/toolbox/fill.png");
		addAction("tools.type", "tools.picker", "res/toolbox/eyedropper.png");
		addAction("tools.type", "tools.region", "res/toolbox/region.png");
		addAction("tools.type", "tools.terrain.region", "res/toolbox/terrain_region.png");
		addAction("tools.type", "tools.camera", "res/toolbox/camera.png");
		addAction("tools.type", "tools.path", "res/toolbox/path.png");
		addAction("tools.type", "tools.inscol", "res/toolbox/ins_col.png");
		addAction("tools.type", "tools.insrow", "res/toolbox/ins_row.png");
		addAction("tools.type", "tools.delcol", "res/toolbox/del_col.png");
		addAction("tools.type", "tools.delrow", "res/toolbox/del_row.png");
		addAction("tools.type", "tools.stick", "res/toolbox/joint-stick.png");
		addAction("tools.type", "tools.hinge", "res/toolbox/joint-hinge.png");
		addAction("tools.type", "tools.sliding", "res/toolbox/joint-sliding.png");
		// The region shape variants are registered as separate keys next to the general
		// tools.region and tools.terrain.region entries above. Each one has its own icon under
		// res/region.
		addAction("tools.type", "tools.region.box", "res/region/rect.png");
		addAction("tools.type", "tools.region.circle", "res/region/circle.png");
		addAction("tools.type", "tools.region.poly", "res/region/polygon.png");
		addAction("tools.type", "tools.terrain.region.box", "res/region/terrain_rect.png");
		addAction("tools.type", "tools.terrain.region.circle", "res/region/terrain_circle.png");
		addAction("tools.type", "tools.terrain.region.poly", "res/region/terrain_polygon.png");
		addAction("tools.type", "tools.capture", "res/common/camera.png");
		addAction("tools.type", "tools.effects", "res/toolbox/layer-effects.png");
		addAction("tools.type", "tools.grid", "res/toolbox/grid.png");
		addAction("tools.type", "tools.grid.edit", "res/toolbox/grid-edit.png");
		addAction("tools.type", "tools.screen", "res/toolbox/screen.png");
		addAction("tools.type", "tools.autoSnap", "res/toolbox/magnet.png");
		addAction("tools.type", "tools.anim", "res/common/play.png");
		addAction("tools.type", "tools.alllayers", "res/toolbox/all-layers.png");
		addAction("tools.type", "tools.onelayer", "res/toolbox/one-layer.png");
		addAction("tools.type", "tools.all", "res/toolbox/all-things.png");
		addAction("tools.type", "tools.tiles", "res/toolbox/tiles.png");
		addAction("tools.type", "tools.actors", "res/toolbox/actors.png");
		addAction("tools.type", "tools.joints", "res/toolbox/joint-stick.png");
		addAction("tools.type", "tools.regions", "res/toolbox/region.png");
		addAction("tools.type", "tools.terrain.regions", "res/toolbox/terrain_region.png");
		// The zoom entries are plain tools.type actions. Their enabled state is never set in this
		// class.
		addAction("tools.type", "tools.zoom.in", "res/toolbox/magnifier-zoom-in.png");
		addAction("tools.type", "tools.zoom.out", "res/toolbox/magnifier-zoom-out.png");
		addAction("tools.type", "tools.zoom.actual", "res/toolbox/magnifier-zoom-actual.png");
		// This uses the same key as the earlier tools.camera entry, so the put replaces that
		// action. After loadActions, getAction("tools.camera") returns the SAction with
		// res/common/camera.png, not the one with res/toolbox/camera.png.
		addAction("tools.type", "tools.camera", "res/common/camera.png");
		// The category comes only from the first argument, so this entry is filed under menu.scene
		// even though it sits among the toolbox keys.
		addAction("menu.scene", "tools.sprops", "res/toolbox/edit.png");
		addAction("tools.type", "tools.snippets", "res/toolbox/snippet.png");

		// Panel entries for the view menu. Their enabled state is not changed anywhere in this
		// class.
		addAction("menu.view", "mod.properties", "res/main/properties.png");
		addAction("menu.view", "mod.palette", "res/main/palette.png");
		addAction("menu.view", "mod.history", "res/main/history.png");
		addAction("menu.view", "mod.layers", "res/main/layers.png");
		addAction("menu.view", "mod.game", "res/main/game.png");
		addAction("menu.view", "mod.scenes", "res/main/maps.png");

		// File menu entries. Those without an icon go through the two-argument add, which uses the
		// SAction constructor without an icon parameter. The new-item, open, close, save, import
		// and export keys in this group are the ones gameOpened and gameClosed switch in opposite
		// directions.
		addAction("menu.file", "menu.file.new.scene", "res/menu/file/new/map.png");
		addAction("menu.file", "menu.file.new.game", "res/menu/file/new/game.png");
		addAction("menu.file", "menu.file.new.actor", "res/menu/file/new/actor.png");
		addAction("menu.file", "menu.file.new.bg", "res/menu/file/new/bg.png");
		addAction("menu.file", "menu.file.new.font", "res/menu/file/new/font.png");
		addAction("menu.file", "menu.file.new.effect", "res/menu/file/new/effect.png");
		addAction("menu.file", "menu.file.new.snippet", "res/menu/file/new/snippet.png");
		addAction("menu.file", "menu.file.new.sound", "res/menu/file/new/sound.png");
		addAction("menu.file", "menu.file.new.tset", "res/menu/file/new/tset.png");
		addAction("menu.file", "menu.file.new.rpack", "res/menu/file/new/pack.png");
		addAction("menu.file", "menu.file.import");
		addAction("menu.file", "library.settings");
		addAction("menu.file", "menu.file.gameopen", "res/menu/file/game_open.png");
		addAction("menu.file", "menu.file.sceneopen");
		addAction("menu.file", "menu.file.open");
		addAction("menu.file", "menu.file.close");
		addAction("menu.file", "menu.file.closemap");
		addAction("menu.file", "menu.file.closeall");
		addAction("menu.file", "menu.file.savegame", "res/menu/file/game_saveall.png");
		addAction("menu.file", "menu.file.saveas");
		addAction("menu.file", "menu.file.importgame");
		addAction("menu.file", "menu.file.exportgame");
		addAction("menu.file", "menu.file.saveaskit");
		addAction("menu.file", "menu.file.saveasmobile");
		addAction("menu.file", "menu.file.reload");
		addAction("menu.file", "menu.file.prefs", "res/menu/file/prefs.png");
		addAction("menu.file", "menu.file.feedback");
		addAction("menu.file", "menu.file.signin");
		addAction("menu.file", "menu.file.signout");
		addAction("menu.file", "menu.file.preview");
		addAction("menu.file", "menu.file.preview.monitor");
		addAction("menu.file", "menu.file.preview.debugdraw");
		addAction("menu.file", "menu.file.preview.gci.autoupdate");
		addAction("menu.file", "menu.file.preview.gci.log");
		addAction("menu.file", "menu.file.preview.settings");
		addAction("menu.file", "menu.file.clean");
		addAction("menu.file", "menu.file.gamecontroller");
		addAction("menu.file", "menu.file.update");
		addAction("menu.file", "menu.file.updatel");
		addAction("menu.file", "menu.file.publish");
		addAction("menu.file", "menu.file.android.ddms");
		addAction("menu.file", "menu.file.android.reinstall");
		addAction("menu.file", "menu.file.android.jdk");
		addAction("menu.file", "menu.file.windows.reinstallvs");

		// Rebuild, launcher, log and reveal entries are all filed under menu.file. Of these, only
		// reveal.this and vscode.openproject are tied to the game's open or closed state.
		addAction("menu.file", "menu.file.cppia.rebuild");
		addAction("menu.file", "menu.file.cppia.rebuild.debug");

		addAction("menu.file", "menu.file.xcode.launch");
		addAction("menu.file", "menu.file.vscode.openproject");
		addAction("menu.file", "menu.file.haxedevelop.launch");
		addAction("menu.file", "menu.file.advanced.mbs");
		addAction("menu.file", "menu.file.advanced.blockref");
		addAction("menu.file", "menu.file.crush");
		addAction("menu.file", "menu.file.logs");
		addAction("menu.file", "menu.file.logs.show");
		addAction("menu.file", "menu.file.logs.clear");
		addAction("menu.file", "menu.file.clearcache");
		addAction("menu.file", "menu.file.reveal.workspace");
		addAction("menu.file", "menu.file.reveal.this");

		addAction("menu.file", "menu.file.testbrowser");
		addAction("menu.file", "menu.file.hxcpp.ccache");


		addAction("menu.file", "menu.file.exit");

		// Edit menu entries. allScenesClosed disables undo through sendforwardinlayer and also
		// actortype. No method in this class enables them again, and actorbehavior is not touched
		// at all.
		addAction("menu.edit", "menu.edit.undo", "res/menu/edit/undo.png");
		addAction("menu.edit", "menu.edit.redo", "res/menu/edit/redo.png");
		addAction("menu.edit", "menu.edit.cut", "res/menu/edit/cut.png");
		addAction("menu.edit", "menu.edit.copy", "res/menu/edit/copy.png");
		addAction("menu.edit", "menu.edit.paste", "res/menu/edit/paste.png");
		addAction("menu.edit", "menu.edit.delete", "res/menu/edit/delete.png");
		addAction("menu.edit", "menu.edit.find", "res/menu/edit/find.png");
		addAction("menu.edit", "menu.edit.group");
		addAction("menu.edit", "menu.edit.ungroup");
		addAction("menu.edit", "menu.edit.sendtoback");
		addAction("menu.edit", "menu.edit.sendtofront");
		addAction("menu.edit", "menu.edit.sendback");
		addAction("menu.edit", "menu.edit.sendforward");
		addAction("menu.edit", "menu.edit.sendtobackinlayer");
		addAction("menu.edit", "menu.edit.sendtofrontinlayer");
		addAction("menu.edit", "menu.edit.sendbackinlayer");
		addAction("menu.edit", "menu.edit.sendforwardinlayer");
		addAction("menu.edit", "menu.edit.actortype");
		addAction("menu.edit", "menu.edit.actorbehavior");

		// Scene properties are disabled by gameClosed, gameOpened and allScenesClosed. Only
		// sceneOpened enables them.
		addAction("menu.scene", "menu.scene.props");

		// These window entries use view-style keys but are registered under the menu.window
		// category, because the category is just the first argument.
		addAction("menu.window", "menu.view.prevtab");
		addAction("menu.window", "menu.view.nexttab");
		addAction("menu.window", "menu.window.show.forgecenter");
		addAction("menu.window", "menu.window.toolbar");

		addAction("menu.window", "sb.answers");

		// Extension entries share the menu.file category with the file menu items.
		addAction("menu.file", "menu.extensions.main");
		addAction("menu.file", "menu.extensions.get");
		addAction("menu.file", "menu.extensions.notify");

		// Help entries mix menu.help keys with sb.help keys under one category, since the key
		// prefix has no effect on the category.
		addAction("menu.help", "menu.help.tour");
		addAction("menu.help", "sb.help.toggle");
		addAction("menu.help", "sb.help.call");
		addAction("menu.help", "sb.chat.toggle");
		addAction("menu.help", "sb.help.wiki");
		addAction("menu.help", "sb.help.crashcourse");
		addAction("menu.help", "sb.help.faq");
		addAction("menu.help", "sb.help.faq.mobile");

		addAction("menu.help", "menu.help.about");
		addAction("menu.help", "menu.help.credits");

		// Library entries. game_itemSelected, game_noItemSelected and game_categorySelected set
		// the edit, delete and create entries. default and duplicate are never toggled here.
		addAction("menu.gameedit", "library.menu.edit", "res/menu/edit/edit.png");
		addAction("menu.gameedit", "library.menu.delete", "res/menu/edit/delete.png");
		addAction("menu.gameedit", "library.menu.create", "res/menu/edit/add.png");
		addAction("menu.gameedit", "library.menu.default", "res/menu/edit/default.png");
		addAction("menu.gameedit", "library.menu.duplicate");

		// Sprite editor entries. Several keys share an icon path, for example both copy entries
		// use res/sprite/copy.png, and that is allowed because only the key must be unique.
		addAction("menu.sprite", "sprite.menu.create", "res/sprite/add.png");
		addAction("menu.sprite", "sprite.menu.import", "res/sprite/import.png");
		addAction("menu.sprite", "sprite.menu.delete", "res/sprite/delete.png");
		addAction("menu.sprite", "sprite.properties", "res/sprite/edit.png");
		addAction("menu.sprite", "sprite.menu.default", "res/sprite/m_default.png");
		addAction("menu.sprite", "sprite.menu.duplicate", "res/sprite/copy.png");
		addAction("menu.sprite", "sprite.menu.flip.horiz", "res/common/flip-horiz.png");
		addAction("menu.sprite", "sprite.menu.flip.vert", "res/common/flip-vert.png");
		addAction("menu.sprite", "sprite.menu.rotcw", "res/common/rotate-cw.png");
		addAction("menu.sprite", "sprite.menu.rotccw", "res/common/rotate-ccw.png");
		addAction("menu.sprite", "sprite.menu.copy", "res/sprite/copy.png");
		addAction("menu.sprite", "sprite.menu.paste", "res/sprite/paste.png");
		addAction("menu.sprite", "sprite.menu.back", "res/sprite/back.png");
		addAction("menu.sprite", "sprite.menu.forward", "res/sprite/forward.png");
		addAction("menu.sprite", "sprite.menu.addframe", "res/sprite/create.png");
		addAction("menu.sprite", "sprite.menu.editframe.pencyl", "res/sprite/paint.png");
		addAction("menu.sprite", "sprite.menu.editframes.pencyl", "res/sprite/paint.png");
		addAction("menu.sprite", "sprite.menu.addframe.pencyl", "res/sprite/paintadd.png");
		addAction("menu.sprite", "sprite.menu.editframe", "res/sprite/edit.png");
		addAction("menu.sprite", "sprite.menu.removeframe", "res/sprite/delete.png");
		addAction("menu.sprite", "sprite.menu.paintimage", "res/sprite/paint.png");
		addAction("menu.sprite", "sprite.menu.vpaintimage", "res/sprite/vpaint.png");
		addAction("menu.sprite", "sprite.menu.changeimage", "res/sprite/change.png");
		addAction("menu.sprite", "sprite.menu.pasteimage");
		addAction("menu.sprite", "sprite.anim.add.import", "res/sprite/importimages.png");

		// Tileset entries. The row and column operations after the icon entries carry no icon.
		addAction("menu.tileset", "tset.tile.create", "res/tileset/tiles-add.png");
		addAction("menu.tileset", "tset.tile.modify", "res/tileset/tiles-replace.png");
		addAction("menu.tileset", "tset.tile.modify.external", "res/tileset/tiles-edit-image.png");
		addAction("menu.tileset", "tset.tile.resize", "res/tileset/tiles-resize.png");
		addAction("menu.tileset", "tset.tile.select", "res/tileset/tiles-select.png");
		addAction("menu.tileset", "tset.tile.move", "res/tileset/tiles-move.png");
		addAction("menu.tileset", "tset.menu.import", "res/tileset/import.png");
		addAction("menu.tileset", "tset.properties", "res/tileset/edit.png");
		addAction("menu.tileset", "tset.menu.addframe", "res/tileset/importimage.png");
		addAction("menu.tileset", "tset.menu.editframe", "res/tileset/edit.png");
		addAction("menu.tileset", "tset.menu.removeframe", "res/tileset/delete.png");
		addAction("menu.tileset", "tset.anim.add.import", "res/tileset/importimages.png");
		addAction("menu.tileset", "tset.col.add.before");
		addAction("menu.tileset", "tset.col.add.after");
		addAction("menu.tileset", "tset.col.delete");
		addAction("menu.tileset", "tset.col.duplicate");

		addAction("menu.tileset", "tset.row.add.before");
		addAction("menu.tileset", "tset.row.add.after");
		addAction("menu.tileset", "tset.row.delete");
		addAction("menu.tileset", "tset.row.duplicate");

		// These tileset shape and polygon buttons are filed under tools.type, not menu.tileset.
		addAction("tools.type", "tset.shapes.add", "res/common/plus.png");
		addAction("tools.type", "tset.shapes.remove", "res/common/minus.png");
		addAction("tools.type", "tset.shapes.edit", "res/common/edit.png");

		addAction("tools.type", "tset.poly.add", "res/common/plus.png");
		addAction("tools.type", "tset.poly.remove", "res/common/minus.png");

		// Actor and scene snippet entries share the menu.actor category.
		addAction("menu.actor", "actor.snippet.edit", "res/snippet/edit.png");
		addAction("menu.actor", "actor.snippet.delete", "res/snippet/delete.png");
		addAction("menu.actor", "actor.snippet.add", "res/snippet/add.png");
		addAction("menu.actor", "actor.snippet.instance.add", "res/snippet/add.png");
		addAction("menu.actor", "actor.snippet.instance.open", "res/snippet/edit.png");
		addAction("menu.actor", "actor.snippet.instance.delete", "res/snippet/delete.png");
		addAction("menu.actor", "actor.snippet.instance.reset", "res/snippet/reset.png");
		addAction("menu.actor", "actor.snippet.instance.toggle.e", "res/snippet/toggle.png");
		addAction("menu.actor", "actor.snippet.instance.toggle.d", "res/snippet/toggle.png");
		addAction("menu.actor", "scene.snippet.instance.add", "res/snippet/add.png");
		addAction("menu.actor", "scene.snippet.instance.open", "res/snippet/edit.png");
		addAction("menu.actor", "scene.snippet.instance.import", "res/snippet/import.png");
		addAction("menu.actor", "scene.snippet.instance.delete", "res/snippet/delete.png");
		addAction("menu.actor", "actor.props", "res/snippet/edit.png");
		addAction("menu.actor", "actor.rename", "res/snippet/rename.png");
		addAction("menu.actor", "actor.regroup", "res/snippet/edit.png");
		addAction("menu.actor", "actor.sprite.choose", "res/snippet/edit.png");
		addAction("menu.actor", "actor.physics", "res/snippet/physics.png");

		// These sound entries are given an empty category string rather than a menu name.
		addAction("", "sound.rename.title", "res/common/rename.png");
		addAction("", "sound.choose.mp3", "res/sound/open.png");
		addAction("", "sound.choose.ogg", "res/sound/open.png");

		// Scene library entries. They reuse the same edit, delete and add icons as the
		// library.menu entries above.
		addAction("menu.scene", "scene.edit", "res/menu/edit/edit.png");
		addAction("menu.scene", "scene.delete", "res/menu/edit/delete.png");
		addAction("menu.scene", "scene.create", "res/menu/edit/add.png");

		addAction("menu.scene", "scene.layer.properties", "res/common/edit.png");
		addAction("menu.scene", "scene.layer.new", "res/common/plus.png");
		addAction("menu.scene", "scene.layer.newtilelayer", "res/main/layers.png");
		addAction("menu.scene", "scene.layer.newbackgroundlayer", "res/libraries/background.png");
		addAction("menu.scene", "scene.layer.delete", "res/common/minus.png");
		addAction("menu.scene", "scene.layer.up", "res/common/up_arrow.png");
		addAction("menu.scene", "scene.layer.down", "res/common/down_arrow.png");
		addAction("menu.scene", "scene.layer.editbackground", "res/common/properties-small.png");

		// Snippet editor entries. The save, close, edit, select, find, replace and check keys here
		// are the set that snippetOpened and allSnippetsClosed switch together.
		addAction("menu.sb", "sb.mode.vars", "res/sb/vars.png");
		addAction("menu.sb", "sb.mode.props", "res/snippet/m_edit.png");
		addAction("menu.sb", "sb.file.new", "res/menu/file/new/snippet.png");
		addAction("menu.sb", "sb.file.open", "res/menu/file/game_open.png");
		addAction("menu.sb", "sb.file.recent");
		addAction("menu.sb", "sb.file.close");
		addAction("menu.sb", "sb.file.closeall");
		addAction("menu.sb", "sb.file.save", "res/menu/file/game_save.png");
		addAction("menu.sb", "sb.file.saveas", "res/menu/file/game_saveas.png");
		addAction("menu.sb", "sb.file.saveall", "res/menu/file/game_saveall.png");
		addAction("menu.sb", "sb.file.style");
		addAction("menu.sb", "sb.file.shortcut");
		addAction("menu.sb", "sb.file.exit");
		addAction("menu.sb", "sb.file.undo", "res/menu/edit/undo.png");
		addAction("menu.sb", "sb.file.redo", "res/menu/edit/redo.png");
		addAction("menu.sb", "sb.file.cut", "res/menu/edit/cut.png");
		addAction("menu.sb", "sb.file.copy", "res/menu/edit/copy.png");
		addAction("menu.sb", "sb.file.paste", "res/menu/edit/paste.png");
		addAction("menu.sb", "sb.file.delete", "res/menu/edit/delete.png");
		addAction("menu.sb", "sb.file.select");
		addAction("menu.sb", "sb.file.find", "res/menu/edit/find.png");
		addAction("menu.sb", "sb.file.replace", "res/menu/edit/replace.png");
		addAction("menu.sb", "sb.mode.snippets", "res/common/edit.png");
		addAction("menu.sb", "sb.run.check", "res/menu/edit/check.png");
		addAction("menu.sb", "sb.run.refresh", "res/menu/edit/refresh.png");
		// This single entry is filed under menu.game even though it sits in the sb block.
		addAction("menu.game", "sb.help.javadoc", "res/menu/edit/help.png");
		addAction("menu.sb", "sb.var.add", "res/common/plus.png");
		addAction("menu.sb", "sb.var.remove", "res/common/minus.png");
		addAction("menu.sb", "sb.var.default", "res/common/edit.png");
		addAction("menu.sb", "sb.var.up", "res/common/up_arrow.png");
		addAction("menu.sb", "sb.var.down", "res/common/down_arrow.png");
		addAction("menu.sb", "byob.blank.add", "res/common/plus.png");
		addAction("menu.sb", "byob.blank.remove", "res/common/minus.png");
		addAction("menu.sb", "sb.design.events.show");
		addAction("menu.sb", "sb.design.events.next");
		addAction("menu.sb", "sb.design.events.prev");
		addAction("menu.sb", "sb.design.toggle.palette");
		addAction("menu.sb", "sb.design.arrange");
		addAction("menu.sb", "sb.design.toggle.events");
		addAction("menu.sb", "sb.design.code", "res/common/preview.png");
		addAction("menu.sb", "sb.design.capture", "res/common/camera.png");
		addAction("menu.sb", "sb.design.capture2", "res/common/camera.png");
		addAction("menu.sb", "sb.design.clean");
		addAction("menu.sb", "sb.design.reset");
		addAction("menu.sb", "sb.design.clearhighlight");
		addAction("menu.sb", "sb.design.show.palette");
		addAction("menu.sb", "sb.design.show.attributes");
		addAction("menu.sb", "sb.design.show.favorites");
		// vars.add is registered here and again two lines below with the same arguments. The
		// second put replaces the first with a new SAction built from identical values, so one
		// entry remains.
		addAction("menu.sb", "vars.add", "res/common/blank.png");
		addAction("menu.sb", "vars.remove", "res/common/blank.png");
		addAction("menu.sb", "vars.edit", "res/common/blank.png");
		addAction("menu.sb", "vars.add", "res/common/blank.png");
		// Group creation and input.apply use the menu.game category.
		addAction("menu.game", "groups.create", "res/snippet/add.png");
		addAction("menu.game", "cgroups.create", "res/snippet/add.png");
		addAction("menu.game", "input.apply");

		// Collision shape entries are filed under the sprite menu category.
		addAction("menu.sprite", "shape.add.box", "res/shape/add_box.png");
		addAction("menu.sprite", "shape.add.poly", "res/shape/add_poly.png");
		addAction("menu.sprite", "shape.add.circle", "res/shape/add_circle.png");
		addAction("menu.sprite", "shape.rename", "res/shape/rename.png");
		addAction("menu.sprite", "shape.remove", "res/shape/remove.png");
		addAction("menu.sprite", "shape.editphys", "res/shape/physics.png");

		// Property-page tabs for joints, physics, variables, fonts, loaders, platform settings and
		// atlases all reuse tools.type. Many of them share one icon, such as
		// res/physics/general.png for all five physics pages.
		addAction("tools.type", "joint.edit.general", "res/joints/general.png");
		addAction("tools.type", "joint.edit.stick", "res/joints/advanced.png");
		addAction("tools.type", "joint.edit.hinge.limit", "res/joints/advanced.png");
		addAction("tools.type", "joint.edit.hinge.motor", "res/joints/advanced.png");
		addAction("tools.type", "joint.edit.slide.limit", "res/joints/advanced.png");
		addAction("tools.type", "joint.edit.slide.motor", "res/joints/advanced.png");
		addAction("tools.type", "joint.edit.direction", "res/joints/advanced.png");
		addAction("tools.type", "physics.general", "res/physics/general.png");
		addAction("tools.type", "physics.damping", "res/physics/general.png");
		addAction("tools.type", "physics.material", "res/physics/general.png");
		addAction("tools.type", "physics.mass", "res/physics/general.png");
		addAction("tools.type", "physics.mode", "res/physics/general.png");

		addAction("tools.type", "sb.var.cat.general", "res/physics/general.png");
		addAction("tools.type", "sb.var.cat.dropdown", "res/physics/general.png");
		addAction("tools.type", "sb.var.cat.range", "res/physics/general.png");

		addAction("tools.type", "font.cat.style", "res/fonts/style.png");
		addAction("tools.type", "font.cat.color", "res/common/color.png");
		addAction("tools.type", "font.cat.fx", "res/fonts/fx.png");
		addAction("tools.type", "font.addchar");
		addAction("tools.type", "font.editimg");
		addAction("tools.type", "font.importimg");

		addAction("tools.type", "loader.cat.main", "res/common/settings.png");
		addAction("tools.type", "loader.cat.style", "res/fonts/fx.png");
		addAction("tools.type", "loader.cat.bar", "res/libraries/preloader.png");
		addAction("tools.type", "loader.cat.color", "res/common/color.png");

		// General, desktop, web and mobile settings pages. Each one is a separate key with its own
		// icon path.
		addAction("tools.type", "general.pages.main", "res/common/settings.png");
		addAction("tools.type", "general.pages.screen", "res/libraries/image.png");
		addAction("tools.type", "general.pages.other", "res/libraries/target.png");

		addAction("tools.type", "desktop.pages.mac", "res/global/exe-mini.png");
		addAction("tools.type", "desktop.pages.windows", "res/global/win-mini.png");

		addAction("tools.type", "web.pages.main", "res/common/settings.png");
		addAction("tools.type", "web.pages.services", "res/global/exe-mini.png");
		addAction("tools.type", "web.pages.splash", "res/libraries/preloader.png");

		addAction("tools.type", "mobile.pages.logo", "res/libraries/image.png");
		addAction("tools.type", "mobile.pages.touch", "res/libraries/touch.png");
		addAction("tools.type", "mobile.pages.joystick", "res/libraries/control.png");
		addAction("tools.type", "mobile.pages.version", "res/libraries/target.png");
		addAction("tools.type", "mobile.pages.money", "res/libraries/money.png");
		addAction("tools.type", "mobile.pages.certs", "res/libraries/key.png");
		addAction("tools.type", "mobile.pages.certs2", "res/libraries/key.png");

		addAction("tools.type", "atlas.pages.main", "res/libraries/atlas.png");
		addAction("tools.type", "atlas.pages.resources", "res/libraries/box.png");
		addAction("tools.type", "atlas.pages.scenes", "res/libraries/scene.png");
		addAction("tools.type", "atlas.pages.prefs", "res/common/settings.png");

		addAction("tools.type", "atlas.manage.right", "res/common/right.png");
		addAction("tools.type", "atlas.manage.left", "res/common/left.png");

		addAction("tools.type", "atlas.main.add", "res/common/plus.png");
		addAction("tools.type", "atlas.main.remove", "res/common/minus.png");

		// Generic list and map editing buttons. Any panel that looks them up gets the same shared
		// SAction instance.
		addAction("tools.type", "list.add", "res/common/plus.png");
		addAction("tools.type", "list.remove", "res/common/minus.png");
		addAction("tools.type", "list.up", "res/common/up_arrow.png");
		addAction("tools.type", "list.down", "res/common/down_arrow.png");
		addAction("tools.type", "list.import", "res/common/list_open.png");

		addAction("tools.type", "map.add", "res/common/plus.png");
		addAction("tools.type", "map.remove", "res/common/minus.png");

		// The last registrations. Any key that is used later must appear somewhere in this method
		// before the first state method runs.
		addAction("menu.file", "menu.upgrade.pro");
		addAction("menu.file", "menu.upgrade.ios");
	}

	/**
	 * Builds an SAction from the category, the translated label for the key and the icon, then
	 * stores it under the key. If the key is already present, the old action is replaced without
	 * clearListeners being called on it.
	 */
	private void add(String type, String key, String icon)
	{
		actions.put(key, new SAction(type, lang.get(key), icon));
	}

	/**
	 * Same as the three-argument form, but it builds the SAction without an icon.
	 */
	private void add(String type, String key)
	{
		actions.put(key, new SAction(type, lang.get(key)));
	}

	/**
	 * Returns null for a key that was never registered or has been unregistered.
	 */
	public SAction get(String actionName)
	{
		return actions.get(actionName);
	}

	/**
	 * Adds or replaces an action at run time under any key. A replaced action is simply dropped
	 * from the map, and its listeners are not cleared.
	 */
	public void register(String key, SAction newAction)
	{
		actions.put(key, newAction);
	}

	/**
	 * Takes the action out of the map first and then clears that removed object's listeners. A
	 * later get for the key returns null.
	 */
	public void unregister(String key)
	{
		SAction toRemove = actions.remove(key);
		// The key must be registered. For an absent key, remove returns null and this call throws
		// NullPointerException.
		toRemove.clearListeners();
	}

	/**
	 * Static bridge used by loadActions. It resolves the shared instance through SW on every call
	 * and forwards to the private add.
	 */
	private static void addAction(String type, String key, String icon)
	{
		SW.get().getActions().add(type, key, icon);
	}

	private static void addAction(String type, String key)
	{
		SW.get().getActions().add(type, key);
	}

	/**
	 * Static lookup against the shared instance. Every state method below calls setEnabled on the
	 * result at once, so passing any key that loadActions did not register throws
	 * NullPointerException.
	 */
	public static SAction getAction(String actionName)
	{
		return SW.get().getActions().get(actionName);
	}

	/**
	 * Returns the menus to the no-game state. Among the game actions only new game and open game
	 * end up enabled, and everything that needs a loaded game, including close, save, import,
	 * export and the scene editing actions, is disabled.
	 */
	public static void gameClosed(boolean trulyClosing)
	{
		//Game
		getAction("menu.file.new.game").setEnabled(true);
		getAction("menu.file.gameopen").setEnabled(true);
		getAction("menu.file.new.scene").setEnabled(false);
		getAction("menu.file.new.actor").setEnabled(false);
		getAction("menu.file.new.bg").setEnabled(false);
		getAction("menu.file.new.font").setEnabled(false);
		getAction("menu.file.new.effect").setEnabled(false);
		getAction("menu.file.new.snippet").setEnabled(false);
		getAction("menu.file.new.sound").setEnabled(false);
		getAction("menu.file.new.tset").setEnabled(false);
		getAction("menu.file.new.rpack").setEnabled(false);
		getAction("menu.file.open").setEnabled(false);
		getAction("menu.file.sceneopen").setEnabled(false);
		getAction("menu.file.close").setEnabled(false);
		getAction("menu.file.closemap").setEnabled(false);
		getAction("menu.file.closeall").setEnabled(false);
		getAction("menu.file.savegame").setEnabled(false);
		getAction("menu.file.saveas").setEnabled(false);
		getAction("menu.file.saveaskit").setEnabled(false);
		getAction("menu.file.import").setEnabled(false);
		getAction("library.settings").setEnabled(false);
		getAction("menu.file.exportgame").setEnabled(false);

		// Game.getGame() may still return a game at this point. A kit relabels the conversion menu
		// item with the menu.file.kittogame text, and any other game uses menu.file.gametokit.
		// When it returns null, the label is left as it was.
		if(Game.getGame() != null)
		{
			if(Game.getGame().isKit())
			{
				SW.get().getMenu().convertKitText(lang.get("menu.file.kittogame"));
			}

			else
			{
				SW.get().getMenu().convertKitText(lang.get("menu.file.gametokit"));
			}
		}

		// Preview, publish, crush and the animation tool need a loaded game, so they are switched
		// off here. gameOpened switches them back on.
		getAction("menu.file.preview").setEnabled(false);
		getAction("menu.file.publish").setEnabled(false);
		getAction("menu.file.crush").setEnabled(false);
		getAction("tools.anim").setEnabled(false);
		getAction("menu.scene.props").setEnabled(false);

		// The Forge center is always closed on game close, whereas gameOpened only refreshes it
		// when AppCapabilities reports Forge as enabled.
		SW.get().getApp().forceForgeCenterToClose();

		// These four project tooling actions are the same four that gameOpened enables at its end.
		getAction("menu.file.gamecontroller").setEnabled(false);
		getAction("menu.file.clean").setEnabled(false);
		getAction("menu.file.reveal.this").setEnabled(false);
		getAction("menu.file.vscode.openproject").setEnabled(false);

		// Turns off closemap, the edit group and scene properties. closemap and scene props were
		// already disabled above, so this call adds only the edit actions.
		allScenesClosed();
	}

	/**
	 * Mirror of gameClosed for a newly loaded game. It does not enable closemap or closeall.
	 * closemap is enabled later by docOpened or sceneOpened, and scene properties stay off until
	 * sceneOpened.
	 */
	public static void gameOpened()
	{
		// Held in a local because SW is used several times below for the menu, the app and the
		// workspace.
		SW sw = SW.get();

		//Game
		getAction("menu.file.new.game").setEnabled(false);
		getAction("menu.file.gameopen").setEnabled(false);
		getAction("menu.file.new.scene").setEnabled(true);
		getAction("menu.file.new.actor").setEnabled(true);
		getAction("menu.file.new.bg").setEnabled(true);
		getAction("menu.file.new.font").setEnabled(true);
		getAction("menu.file.new.effect").setEnabled(true);
		getAction("menu.file.new.snippet").setEnabled(true);
		getAction("menu.file.new.sound").setEnabled(true);
		getAction("menu.file.new.tset").setEnabled(true);
		getAction("menu.file.new.rpack").setEnabled(true);
		getAction("menu.file.open").setEnabled(true);
		getAction("menu.file.sceneopen").setEnabled(true);
		getAction("menu.file.close").setEnabled(true);
		getAction("menu.file.savegame").setEnabled(true);
		getAction("menu.file.saveas").setEnabled(true);
		getAction("menu.file.saveaskit").setEnabled(true);
		getAction("library.settings").setEnabled(true);
		getAction("menu.file.import").setEnabled(true);
		getAction("menu.file.exportgame").setEnabled(true);

		// The same kit or game label choice as in gameClosed, so the conversion item reads
		// correctly right after opening. For a kit, lang.get("menu.file.kittogame") is shown.
		if(Game.getGame() != null)
		{
			if(Game.getGame().isKit())
			{
				sw.getMenu().convertKitText(lang.get("menu.file.kittogame"));
			}

			else
			{
				sw.getMenu().convertKitText(lang.get("menu.file.gametokit"));
			}
		}

		getAction("menu.file.preview").setEnabled(true);
		getAction("menu.file.publish").setEnabled(true);
		getAction("menu.file.crush").setEnabled(true);
		getAction("tools.anim").setEnabled(true);
		// Disabled again here even though a scene may have been open before. Only sceneOpened
		// turns it on.
		getAction("menu.scene.props").setEnabled(false);

		// Only refreshes the Forge center when the capability is on. Otherwise the Forge center is
		// left in whatever state it had.
		if(AppCapabilities.get().forgeEnabled())
		{
			sw.getApp().forceForgeCenterToRefresh();
		}

		// Makes the game center the active workspace document, naming it by its translated title
		// text and not by a key.
		sw.getWorkspace().setActiveDocument(lang.get("gamecenter.title"));

		// Feedback is enabled only when the session reports a signed-in user. When it does not,
		// the action keeps its previous state, because this method never disables it.
		if(Session.instance().fetchBool(Session.SIGN_IN))
		{
			getAction("menu.file.feedback").setEnabled(true);
		}

		// These four actions are enabled last, and they are the same four that gameClosed
		// disables.
		getAction("menu.file.gamecontroller").setEnabled(true);
		getAction("menu.file.clean").setEnabled(true);
		getAction("menu.file.reveal.this").setEnabled(true);
		getAction("menu.file.vscode.openproject").setEnabled(true);
	}

	/**
	 * Opening any document only enables closemap. allDocsClosed reverses exactly that.
	 */
	public static void docOpened()
	{
		getAction("menu.file.closemap").setEnabled(true);
	}

	/**
	 * Disables only closemap. It leaves the edit and scene actions that allScenesClosed also
	 * handles unchanged.
	 */
	public static void allDocsClosed()
	{
		getAction("menu.file.closemap").setEnabled(false);
	}

	/**
	 * Enables closemap together with scene properties, which gameOpened and allScenesClosed leave
	 * disabled.
	 */
	public static void sceneOpened()
	{
		getAction("menu.file.closemap").setEnabled(true);
		getAction("menu.scene.props").setEnabled(true);
	}

	/**
	 * Turns off closemap, the edit group from undo to sendforwardinlayer, scene properties and
	 * actortype. gameClosed calls it as its final step, so every one of these is off once a game
	 * is closed.
	 */
	public static void allScenesClosed()
	{
		//Scene
		getAction("menu.file.closemap").setEnabled(false);

		//Scene Edit
		getAction("menu.edit.undo").setEnabled(false);
		getAction("menu.edit.redo").setEnabled(false);
		getAction("menu.edit.cut").setEnabled(false);
		getAction("menu.edit.copy").setEnabled(false);
		getAction("menu.edit.paste").setEnabled(false);
		getAction("menu.edit.delete").setEnabled(false);
		getAction("menu.edit.find").setEnabled(false);
		getAction("menu.edit.group").setEnabled(false);
		getAction("menu.edit.ungroup").setEnabled(false);
		getAction("menu.edit.sendtoback").setEnabled(false);
		getAction("menu.edit.sendtofront").setEnabled(false);
		getAction("menu.edit.sendback").setEnabled(false);
		getAction("menu.edit.sendforward").setEnabled(false);
		getAction("menu.edit.sendtobackinlayer").setEnabled(false);
		getAction("menu.edit.sendtofrontinlayer").setEnabled(false);
		getAction("menu.edit.sendbackinlayer").setEnabled(false);
		getAction("menu.edit.sendforwardinlayer").setEnabled(false);

		getAction("menu.scene.props").setEnabled(false);
		getAction("menu.edit.actortype").setEnabled(false);
	}

	/**
	 * No library item is selected, so edit and delete are off and create stays on. The resulting
	 * state is the same as after game_categorySelected.
	 */
	public static void game_noItemSelected()
	{
		getAction("library.menu.edit").setEnabled(false);
		getAction("library.menu.delete").setEnabled(false);
		getAction("library.menu.create").setEnabled(true);
	}

	/**
	 * An item is selected, so edit, delete and create are all enabled.
	 */
	public static void game_itemSelected()
	{
		getAction("library.menu.edit").setEnabled(true);
		getAction("library.menu.delete").setEnabled(true);
		getAction("library.menu.create").setEnabled(true);
	}

	/**
	 * A category is selected. It gives the same result as game_noItemSelected: edit and delete
	 * off, create on.
	 */
	public static void game_categorySelected()
	{
		getAction("library.menu.edit").setEnabled(false);
		getAction("library.menu.delete").setEnabled(false);
		getAction("library.menu.create").setEnabled(true);
	}

	/**
	 * Enables the fifteen snippet editor actions: five file actions, seven edit actions, find,
	 * replace and check. This is exactly the set allSnippetsClosed disables. A key added to only
	 * one of the two methods would keep its old state after an open and close cycle.
	 */
	public static void snippetOpened()
	{
		getAction("sb.file.save").setEnabled(true);
		getAction("sb.file.saveas").setEnabled(true);
		getAction("sb.file.saveall").setEnabled(true);
		getAction("sb.file.close").setEnabled(true);
		getAction("sb.file.closeall").setEnabled(true);

		getAction("sb.file.undo").setEnabled(true);
		getAction("sb.file.redo").setEnabled(true);
		getAction("sb.file.cut").setEnabled(true);
		getAction("sb.file.copy").setEnabled(true);
		getAction("sb.file.paste").setEnabled(true);
		getAction("sb.file.delete").setEnabled(true);
		getAction("sb.file.select").setEnabled(true);

		getAction("sb.file.find").setEnabled(true);
		getAction("sb.file.replace").setEnabled(true);

		// run.check is switched together with the file and edit actions, so checking is only
		// available while a snippet is open.
		getAction("sb.run.check").setEnabled(true);
	}

	/**
	 * Reverse of snippetOpened over the same fifteen keys, in the same order.
	 */
	public static void allSnippetsClosed()
	{
		getAction("sb.file.save").setEnabled(false);
		getAction("sb.file.saveas").setEnabled(false);
		getAction("sb.file.saveall").setEnabled(false);
		getAction("sb.file.close").setEnabled(false);
		getAction("sb.file.closeall").setEnabled(false);

		getAction("sb.file.undo").setEnabled(false);
		getAction("sb.file.redo").setEnabled(false);
		getAction("sb.file.cut").setEnabled(false);
		getAction("sb.file.copy").setEnabled(false);
		getAction("sb.file.paste").setEnabled(false);
		getAction("sb.file.delete").setEnabled(false);
		getAction("sb.file.select").setEnabled(false);

		getAction("sb.file.find").setEnabled(false);
		getAction("sb.file.replace").setEnabled(false);

		getAction("sb.run.check").setEnabled(false);
	}
}
