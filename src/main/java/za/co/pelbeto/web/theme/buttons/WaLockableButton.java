/*
 * Default neutral plain button bound to the Angular expression app.locked: while it is true, the
 * button is disabled, aria-disabled and given the locked class.
 */
package za.co.pelbeto.web.theme.buttons;

import com.jwebmp.plugins.fontawesome5.options.IconVariant;
import com.jwebmp.webawesome.components.icon.WaIcon;

public class WaLockableButton
		extends UWEButtonDefault
{
	public WaLockableButton()
	{
		addAttribute("[disabled]", "app.locked");
		addAttribute("[aria-disabled]", "app.locked");
		addAttribute("[class.locked]", "app.locked");
		// Any click that still arrives while locked has its default action cancelled.
		addAttribute("(click)", "app.locked ? $event.preventDefault() : null");
	}

	public WaLockableButton(String text)
	{
		this();
		setText(text);
	}

	public WaLockableButton(String iconName, String buttonText)
	{
		this(buttonText);
		setPrefix(new WaIcon().setName(iconName)
		                      .setVariant(IconVariant.Regular)
		                      .setFamily("sharp-duotone"));
	}
}
