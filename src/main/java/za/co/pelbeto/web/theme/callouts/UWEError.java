/*
 * Danger-variant, filled-and-outlined callout whose leading icon is a project Icon named
 * triangle-exclamation.
 */
package za.co.pelbeto.web.theme.callouts;

import com.jwebmp.plugins.fontawesome5.options.IconVariant;
import com.jwebmp.webawesome.components.Variant;
import com.jwebmp.webawesome.components.button.Appearance;
import com.jwebmp.webawesome.components.callout.WaCallout;

import za.co.pelbeto.web.theme.Icon;

public class UWEError
		extends WaCallout<UWEError>
{
	public UWEError()
	{
		// The default Icon brings JellyDuo, fixed width and 16px; the slot attribute puts it in
		// the callout's icon slot.
		setIcon(new Icon().setName("triangle-exclamation")
		                  .setVariant(IconVariant.Regular)
		                  .addAttribute("slot", "icon"));
		setVariant(Variant.Danger);
		setAppearance(Appearance.Filled_Outlined);
	}
}
