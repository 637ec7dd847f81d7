package za.co.pelbeto.web.theme.buttons;

import com.jwebmp.core.base.angular.modules.services.angular.AngularRoutingModule;
import com.jwebmp.plugins.fontawesome5.options.IconVariant;
import com.jwebmp.webawesome.components.Variant;
import com.jwebmp.webawesome.components.button.Appearance;
import com.jwebmp.webawesome.components.button.WaButton;
import com.jwebmp.webawesome.components.icon.WaIcon;

import java.util.Map;

public class UWEButtonDefault
		extends WaButton<UWEButtonDefault>
{
	public UWEButtonDefault()
	{
		setVariant(Variant.Neutral);
		setAppearance(Appearance.Plain);
		addClass("wa-brand-uwe");
	}

	public UWEButtonDefault(String text)
	{
		this();
		setText(text);
	}

	public UWEButtonDefault(String iconName, String buttonText)
	{
		this(buttonText);
		// A plain WaIcon is used here, so the prefix gets the "sharp-duotone" family instead of
		// the Icon class defaults.
		setPrefix(new WaIcon().setName(iconName).setVariant(IconVariant.Regular).setFamily("sharp-duotone"));
	}

	/**
	 * Wires this button to navigate to the given route.
	 *
	 * @param route the target route
	 * @return this button
	 */
	public UWEButtonDefault route(String route)
	{
		// Navigates with an empty parameter string.
		AngularRoutingModule.applyRoute(this, route, "");
		return this;
	}

	/**
	 * Wires this button to navigate to the given route.
	 *
	 * @param route the target route
	 * @param params route parameters; currently ignored
	 * @return this button
	 */
	public UWEButtonDefault route(String route, Map<String, String> params)
	{
		// The params map is not passed on, and only the route is applied.
		route(route);
		return this;
	}
}
