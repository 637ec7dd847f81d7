/*
 * Builds Web Awesome icons that default to the JellyDuo family and the Regular variant, with a
 * fixed width, a 16px font size and an accessible label. Every constructor hands name, family and
 * variant to WaIcon and then calls configureIcon. The constructors that take a name string then
 * replace the generic label with that name. A status can be applied afterwards; it swaps in one
 * colour class from the five IconStatus classes.
 */
package za.co.pelbeto.web.theme;

import com.jwebmp.plugins.fontawesome5.icons.FontAwesomeIcons;
import com.jwebmp.plugins.fontawesome5.options.IFontAwesomeFamilies;
import com.jwebmp.plugins.fontawesome5.options.IconVariant;
import com.jwebmp.plugins.fontawesome5pro.FontAwesome5Families;
import com.jwebmp.plugins.fontawesome5pro.FontAwesome5ProIcons;
import com.jwebmp.webawesome.components.icon.WaIcon;

public class Icon
		extends WaIcon<Icon>
{

	/**
	 * Holds the last value given to setStatus, and is null until one is set or after it is
	 * cleared; the CSS class on the element is what actually renders.
	 */
	private IconStatus status;

	/**
	 * Each constant carries a distinct CSS class, so setStatus can strip all of them before adding
	 * one.
	 */
	public enum IconStatus
	{
		Brand("wa-icon-status-brand"),
		Neutral("wa-icon-status-neutral"),
		Success("wa-icon-status-success"),
		Warning("wa-icon-status-warning"),
		Danger("wa-icon-status-danger");

		private final String className;

		IconStatus(String cls)
		{
			className = cls;
		}

		public String getClassName()
		{
			return className;
		}
	}

	public Icon()
	{
		setFamily(FontAwesome5Families.JellyDuo);
		setVariant(IconVariant.Regular);
		configureIcon();
	}

	public Icon(FontAwesomeIcons icon)
	{
		super(icon.name(), FontAwesome5Families.JellyDuo.getFamilyName(), IconVariant.Regular);
		configureIcon();
	}

	public Icon(FontAwesome5ProIcons icon)
	{
		super(icon.name(), FontAwesome5Families.JellyDuo.getFamilyName(), IconVariant.Regular);
		configureIcon();
	}

	public Icon(FontAwesomeIcons icon, String family, String variant)
	{
		// valueOf is case-sensitive and matches constant names exactly: "Regular" works, while
		// "regular" or null throws before configureIcon runs.
		super(icon.name(), family, IconVariant.valueOf(variant));
		configureIcon();
	}

	public Icon(FontAwesome5ProIcons icon, String family, String variant)
	{
		super(icon.name(), family, IconVariant.valueOf(variant));
		configureIcon();
	}

	public Icon(FontAwesomeIcons icon, FontAwesome5Families family, IconVariant variant)
	{
		super(icon.name(), family.getFamilyName(), variant);
		configureIcon();
	}

	public Icon(FontAwesome5ProIcons icon, FontAwesome5Families family, IconVariant variant)
	{
		super(icon.name(), family.getFamilyName(), variant);
		configureIcon();
	}

	public Icon(String iconName, FontAwesome5Families family)
	{
		super(iconName, family.getFamilyName(), IconVariant.Regular);
		configureIcon();
		// Set after configureIcon so that the icon name takes the place of the generic "icon"
		// label.
		addAttribute("label", iconName);
	}

	public Icon(String iconName, FontAwesome5Families family, IconVariant variant)
	{
		super(iconName, family.getFamilyName(), variant);
		configureIcon();
		addAttribute("label", iconName);
	}

	/**
	 * Shared defaults. The family and variant are left as set by the constructor.
	 */
	private void configureIcon()
	{
		setFixedWidth(true);
		addAttribute("label", "icon");
		addStyle("font-size", "16px");
	}

	public Icon(String iconName)
	{
		super(iconName, FontAwesome5Families.JellyDuo.getFamilyName(), IconVariant.Regular);
		configureIcon();
		addAttribute("label", iconName);
	}

	public Icon(String iconName, String family)
	{
		super(iconName, family, IconVariant.Regular);
		configureIcon();
		addAttribute("label", iconName);
	}

	public Icon(String iconName, String family, IconVariant variant)
	{
		super(iconName, family, variant);
		configureIcon();
		addAttribute("label", iconName);
	}

	public Icon setStatus(IconStatus status)
	{
		// Removing every status class first keeps at most one on the element: setStatus(Warning)
		// then setStatus(Danger) leaves only wa-icon-status-danger.
		for (IconStatus value : IconStatus.values())
		{
			removeClass(value.getClassName());
		}
		this.status = status;
		// Passing null clears the status and leaves no status class behind.
		if (status != null)
		{
			addClass(status.getClassName());
		}
		return this;
	}

	public IconStatus getStatus()
	{
		return status;
	}

	/**
	 * Bridges a Font Awesome family enum to the string-based setter. The no-argument constructor
	 * relies on this overload.
	 */
	public Icon setFamily(IFontAwesomeFamilies<?> family)
	{
		setFamily(family.getFamilyName());
		return this;
	}
}
