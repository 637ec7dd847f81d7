/*
 * Regular-variant, fixed-width icon named mail-bulk, set up entirely in the constructor; no family
 * is set here.
 */
package za.co.pelbeto.web.theme.buttons;

import com.jwebmp.plugins.fontawesome5.options.IconVariant;
import com.jwebmp.webawesome.components.icon.WaIcon;

public class UWESetAllIconButton
		extends WaIcon<UWESetAllIconButton>
{
	public UWESetAllIconButton()
	{
		setVariant(IconVariant.Regular);
		setName("mail-bulk");
		setFixedWidth(true);
	}
}
