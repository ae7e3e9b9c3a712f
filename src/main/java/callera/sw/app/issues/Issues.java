/*
 * Holds issue lists in a map keyed by a key and category pair, kept in first-use order. It reads
 * and writes them as XML group elements holding issue elements. Because get both looks up and
 * creates, loading merges the file's issues into whatever lists already exist. Saving writes only
 * lists that aren't empty.
 */
package callera.sw.app.issues;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import callera.sw.util.FileHelper;

/**
 * Issues grouped by the key of what they are about (e.g. "snippet-3") and a category (e.g.
 * "design"). The workspace's list is kept in issues.xml.
 */
public class Issues
{
	private static final Logger log = Logger.getLogger(Issues.class);

	private final Map<String, IssueList> groups = new LinkedHashMap<String, IssueList>();

	/**
	 * The list for key and category; an empty one is made on first use.
	 */
	public IssueList get(String key, String category)
	{
		// The newline joins both parts into one map key: "snippet-3" and "design" give
		// "snippet-3\ndesign".
		return groups.computeIfAbsent(key + "\n" + category, k -> new IssueList(key, category));
	}

	public List<Issue> getAll()
	{
		List<Issue> all = new ArrayList<Issue>();

		for(IssueList l : groups.values())
		{
			// Lists are visited in the order they were first requested.
			all.addAll(l.list());
		}

		return all;
	}

	public void clear()
	{
		groups.clear();
	}

	public void loadFromFile(File file)
	{
		if(!file.exists())
		{
			return;
		}

		try
		{
			Document doc = FileHelper.readXMLFromFile(file);
			// getElementsByTagName matches group elements at any depth below the root.
			NodeList lists = doc.getDocumentElement().getElementsByTagName("group");

			for(int i = 0; i < lists.getLength(); i++)
			{
				Element g = (Element) lists.item(i);
				IssueList l = get(g.getAttribute("key"), g.getAttribute("category"));
				NodeList items = g.getElementsByTagName("issue");

				for(int j = 0; j < items.getLength(); j++)
				{
					Element e = (Element) items.item(j);
					// An unknown severity name throws IllegalArgumentException, which ends the
					// load. Issues added before that point stay in their lists.
					l.add(new Issue(Severity.valueOf(e.getAttribute("severity")), e.getTextContent()));
				}
			}
		}

		catch(IOException | IllegalArgumentException e)
		{
			log.error("Couldn't read " + file + ": " + e.getMessage(), e);
		}
	}

	public void saveToFile(File file)
	{
		Document doc = FileHelper.newDocument();
		Element root = doc.createElement("issues");
		doc.appendChild(root);

		for(IssueList l : groups.values())
		{
			// A cleared list leaves no group element behind.
			if(l.list().isEmpty())
			{
				continue;
			}

			Element g = doc.createElement("group");
			g.setAttribute("key", l.key);
			g.setAttribute("category", l.category);
			root.appendChild(g);

			for(Issue issue : l.list())
			{
				Element e = doc.createElement("issue");
				e.setAttribute("severity", issue.getSeverity().name());
				e.setTextContent(issue.getInfoText());
				g.appendChild(e);
			}
		}

		try
		{
			FileHelper.writeXMLToFile(doc, file);
		}

		catch(IOException e)
		{
			log.error("Couldn't write " + file + ": " + e.getMessage(), e);
		}
	}

	public static class IssueList
	{
		private final String key;
		private final String category;
		private final List<Issue> issues = new ArrayList<Issue>();

		public IssueList(String key, String category)
		{
			this.key = key;
			this.category = category;
		}

		public List<Issue> list()
		{
			// This is the live list, not a copy, so changes made through it affect what is saved.
			return issues;
		}

		public void add(Issue issue)
		{
			issues.add(issue);
		}

		public void clear()
		{
			issues.clear();
		}
	}
}
