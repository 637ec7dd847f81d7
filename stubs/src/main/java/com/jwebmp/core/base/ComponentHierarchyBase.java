/*
 * Stand-in for the web component framework (not served by any registry here): one HTML element that
 * keeps its attributes, classes, styles, text and children and writes them out as HTML (toString).
 * Nothing else of the framework's renderer (scripts, Angular output) is rebuilt.
 */
package com.jwebmp.core.base;

import com.jwebmp.core.base.interfaces.IComponentHierarchyBase;

import java.util.*;

@SuppressWarnings("unchecked")
public abstract class ComponentHierarchyBase<J extends ComponentHierarchyBase<J>>
		implements IComponentHierarchyBase<IComponentHierarchyBase<?, ?>, J>
{
	private final String tag;
	private final Map<String, String> attributes = new LinkedHashMap<>();
	private final Set<String> classes = new LinkedHashSet<>();
	private final Map<String, String> styles = new LinkedHashMap<>();
	protected final List<IComponentHierarchyBase<?, ?>> children = new ArrayList<>();
	private String text;

	protected ComponentHierarchyBase(String tag)
	{
		this.tag = tag;
	}

	@Override
	public J addAttribute(String name, String value)
	{
		attributes.put(name, value);
		return (J) this;
	}

	protected J removeAttribute(String name)
	{
		attributes.remove(name);
		return (J) this;
	}

	public J addClass(String className)
	{
		classes.add(className);
		return (J) this;
	}

	public J removeClass(String className)
	{
		classes.remove(className);
		return (J) this;
	}

	public J addStyle(String name, String value)
	{
		styles.put(name, value);
		return (J) this;
	}

	public J setText(String text)
	{
		this.text = text;
		return (J) this;
	}

	/**
	 * The children and the text, as they stand inside the element.
	 */
	protected String renderContent()
	{
		StringBuilder out = new StringBuilder();
		children.forEach(out::append);
		if (text != null)
		{
			out.append(escape(text));
		}
		return out.toString();
	}

	@Override
	public String toString()
	{
		StringBuilder out = new StringBuilder("<").append(tag);
		attributes.forEach((name, value) -> attribute(out, name, value));
		if (!classes.isEmpty())
		{
			attribute(out, "class", String.join(" ", classes));
		}
		if (!styles.isEmpty())
		{
			StringBuilder style = new StringBuilder();
			styles.forEach((name, value) -> style.append(name).append(':').append(value).append(';'));
			attribute(out, "style", style.toString());
		}
		return out.append('>').append(renderContent()).append("</").append(tag).append('>').toString();
	}

	private static void attribute(StringBuilder out, String name, String value)
	{
		out.append(' ').append(name);
		if (value != null && !value.isEmpty())
		{
			out.append("=\"").append(escape(value)).append('"');
		}
	}

	private static String escape(String value)
	{
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
