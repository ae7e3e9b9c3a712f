/*
 * Shows a window of Haxe compile errors, grouped into snippet, freeform, extension and other
 * categories, each a clickable list. The constructor builds the content and makes the window
 * visible at once. While sorting, it removes suppressed deprecation warnings from the list it was
 * given, and that same list is later used by Open All and for highlighting. One ErrorCellRenderer
 * per list stores the hovered row. The mouse handlers update that row and repaint only the cells
 * that changed, and a release over a cell opens its source.
 */
package callera.sw.app.tasks.buildgame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

import callera.core.engine.snippet.ISnippet;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.editors.snippet.designer.EditArea;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.UI;
import callera.sw.util.platform.haxe.sourcemap.HXError;
import callera.sw.util.platform.haxe.sourcemap.HXSourceReference;

public class BuildErrorsWindow extends JFrame implements MouseListener, MouseMotionListener
{
	private static final LanguagePack lang = LanguagePack.get();
	/**
	 * This is the caller's list, not a copy, so the removal in createContentPanel also changes it
	 * for the caller.
	 */
	private final List<HXSourceReference> sources;

	public BuildErrorsWindow(List<HXSourceReference> sources)
	{
		super(lang.get("build.hx.error.compile"));

		setBackground(Theme.LIGHT_BG_COLOR);
		setSize(new Dimension(640, 480));
		setLocationRelativeTo(null);

		this.sources = sources;
		add(createContentPanel());

		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		SW.loadAppIcon(this);
		setVisible(true);
	}

	private JPanel createContentPanel()
	{
		JPanel panel = new JPanel(new BorderLayout());

		JPanel categoryListing = new JPanel();
		categoryListing.setLayout(new BoxLayout(categoryListing, BoxLayout.Y_AXIS));

		List<HXSourceReference> snippetSources = new ArrayList<>();
		List<HXSourceReference> freeformSources = new ArrayList<>();
		List<HXSourceReference> extensionSources = new ArrayList<>();
		List<HXSourceReference> otherSources = new ArrayList<>();
		List<HXSourceReference> suppressedSources = new ArrayList<>();
		boolean showForWarnings = Session.instance().fetchBool(Session.PREFS_SHOW_COMPILER_WARNINGS);

		// A source with a snippet goes to freeform or snippet, depending on isArbitrary. Without
		// one, a class path containing "engine-extensions" marks an extension, and anything left
		// over is treated as an HXError.
		for(HXSourceReference source : sources)
		{
			String cls = source.getClassPath();
			ISnippet s = source.getSnippet();

			if(s != null)
			{
				if(s.isArbitrary())
				{
					freeformSources.add(source);
				}
				else
				{
					snippetSources.add(source);
				}
			}
			else if(cls.contains("engine-extensions"))
			{
				extensionSources.add(source);
			}
			else
			{
				// Any source that has no snippet and is not an extension must be an HXError, or
				// this cast throws.
				HXError asError = (HXError)source;
				// Deprecation warnings are hidden unless the show-compiler-warnings preference is
				// on, and real errors are never hidden.
				if(asError.isWarning() && asError.getReason().contains("deprecated") && !showForWarnings)
				{
					suppressedSources.add(source);
				}
				else
				{
					otherSources.add(source);
				}
			}
		}

		// Suppressed entries are removed so Open All and the tab highlighting ignore them too.
		sources.removeAll(suppressedSources);

		// Empty categories are skipped, so every list built by addCategory has at least one row.
		if(!snippetSources.isEmpty())
		{
			categoryListing.add(addCategory("snippet", snippetSources));
		}

		if(!freeformSources.isEmpty())
		{
			categoryListing.add(addCategory("freeform", freeformSources));
		}

		if(!extensionSources.isEmpty())
		{
			categoryListing.add(addCategory("extension", extensionSources));
		}

		if(!otherSources.isEmpty())
		{
			categoryListing.add(addCategory("other", otherSources));
		}

		// The glue takes up the spare height so the category panels stay packed at the top.
		categoryListing.add(Box.createVerticalGlue());

		JScrollPane scroller = UI.createScrollPane(categoryListing);
		scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		panel.add(scroller, BorderLayout.CENTER);

		JPanel buttons = UI.createButtonPanel(BorderFactory.createEmptyBorder());
		JButton openAll = new JButton("Open All");
		openAll.addActionListener(e ->
		{
			// The set opens a snippet with several errors only once, while the map keeps just the
			// last reference for each class path.
			HashSet<ISnippet> toOpen = new HashSet<>();
			HashMap<String, HXSourceReference> other = new HashMap<String, HXSourceReference>();
			for(HXSourceReference source : sources)
			{
				//If a source has an associated snippet, we only care about opening the snippet
				ISnippet s = source.getSnippet();
				if(s != null)
				{
					toOpen.add(s);
				}
				else
				{
					other.put(source.getClassPath(), source);
				}
			}

			for(final ISnippet s : toOpen)
			{
				// Highlighting waits for this callback, because the snippet's document only exists
				// once openResource has finished. It marks every remaining source, not just those
				// of this snippet.
				AppCallback highlightCall = new AppCallback(SW.get().getApp())
				{
					@Override
					public void callWhenDone(boolean status)
					{
						EditArea.highlightSourcesForTab(SW.get().getWorkspace().getDocumentForResource(s), BuildErrorsWindow.this.sources);
					}
				};

				SW.get().getWorkspace().openResource(s, false, highlightCall);
			}

			for(HXSourceReference ref : other.values())
			{
				SW.get().getWorkspace().openHaxeSource(ref);
			}
		});

		buttons.add(openAll);
		panel.add(buttons, BorderLayout.SOUTH);

		buttons.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		return panel;
	}

	/**
	 * The title text and its tooltip come from language keys built from the category name, such as
	 * "build.hx.error.compile.snippet" and the same key ending in ".help".
	 */
	private JPanel addCategory(String title, List<HXSourceReference> sources)
	{
		JPanel newCategory = new JPanel(new BorderLayout());
		JLabel titleLabel = new JLabel(lang.get("build.hx.error.compile." + title));
		titleLabel.setOpaque(true);
		titleLabel.setBackground(Theme.APP_COLOR2.darker());
		titleLabel.setForeground(Theme.TEXT_COLOR);
		titleLabel.setFont(SW.get().getFonts().getTitleBoldFont());
		titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		titleLabel.setBorder(BorderFactory.createEmptyBorder(4, 0, 6, 0));
		titleLabel.setIcon(Loader.loadIcon("res/common/question.png"));
		titleLabel.setToolTipText(lang.get("build.hx.error.compile." + title + ".help"));
		newCategory.add(titleLabel, BorderLayout.NORTH);


		HXSourceReference[] model = sources.toArray(new HXSourceReference[sources.size()]);
		JList<HXSourceReference> errorList = new JList<HXSourceReference>(model);
		// Each list gets its own renderer instance, so getRenderer reads the hover state for that
		// list only.
		errorList.setCellRenderer(new ErrorCellRenderer());
		errorList.addMouseListener(this);
		errorList.addMouseMotionListener(this);
		errorList.setBackground(Theme.APP_COLOR2);

		newCategory.add(errorList, BorderLayout.CENTER);

		return newCategory;
	}

	private class ErrorCellRenderer extends JLabel implements ListCellRenderer<HXSourceReference>
	{
		/**
		 * The value -1 means no row is hovered.
		 */
		private int hoveredIndex = -1;

		public ErrorCellRenderer()
		{
			setOpaque(true);
		}

		@Override
		public Component getListCellRendererComponent(JList<? extends HXSourceReference> list, HXSourceReference value, int index, boolean isSelected, boolean cellHasFocus)
		{
			// Newlines in the message become HTML line breaks and each tab becomes four
			// non-breaking spaces, so multi-line errors keep their layout inside the label.
			String formatted = HTML.wrap(value.toString())
				.replaceAll("\n", "<br>")
				.replaceAll("\t", "&nbsp;&nbsp;&nbsp;&nbsp;");

			setText(formatted);
			// The hovered row is drawn with a grey background; all other rows get the theme colour
			// and padding.
			if(index == hoveredIndex)
			{
				setBackground(new Color(0x999999));
			}
			else
			{
				setBackground(Theme.APP_COLOR2);
				setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			}

			setForeground(Theme.TEXT_COLOR);
			setFont(SW.get().getFonts().getBoldFont());

			return this;
		}

		public int getHoveredIndex()
		{
			return hoveredIndex;
		}

		public void setHoveredIndex(int index)
		{
			this.hoveredIndex = index;
		}
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		JList<HXSourceReference> list = getSource(e);
		// locationToIndex returns the nearest row even below the last one, so the bounds test
		// below makes sure the click is really on a cell.
		int cellIndex = list.locationToIndex(e.getPoint());

		if(list.getCellBounds(cellIndex, cellIndex).contains(e.getPoint()))
		{
			HXSourceReference ref = list.getModel().getElementAt(cellIndex);
			SW.get().getWorkspace().openHaxeSource(ref);
		}
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
		JList<HXSourceReference> list = getSource(e);
		int hovered = getRenderer(list).getHoveredIndex();
		// Clears the highlight when the pointer leaves the list and repaints only the cell that
		// was lit.
		if(hovered != -1)
		{
			getRenderer(list).setHoveredIndex(-1);
			list.repaint(list.getCellBounds(hovered, hovered));
		}
	}

	@Override
	public void mouseDragged(MouseEvent e)
	{
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
		JList<HXSourceReference> list = getSource(e);
		int index = list.locationToIndex(e.getPoint());
		// A pointer below the last row counts as no row, which is -1.
		if(!list.getCellBounds(index, index).contains(e.getPoint()))
			index = -1;

		int lastHovered = getRenderer(list).getHoveredIndex();
		// Repaints only the old and the new hovered cells, and only when the index has changed.
		if(lastHovered != index)
		{
			if(lastHovered != -1)
				list.repaint(list.getCellBounds(lastHovered, lastHovered));

			if(index != -1)
				list.repaint(list.getCellBounds(index, index));
			getRenderer(list).setHoveredIndex(index);
		}
	}

	/**
	 * The listeners are only added to JList<HXSourceReference> instances in addCategory, so the
	 * unchecked cast holds.
	 */
	@SuppressWarnings("unchecked")
	private JList<HXSourceReference> getSource(MouseEvent e)
	{
		return (JList<HXSourceReference>)e.getSource();
	}

	private ErrorCellRenderer getRenderer(JList<HXSourceReference> list)
	{
		return (ErrorCellRenderer)list.getCellRenderer();
	}
}
