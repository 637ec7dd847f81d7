/*
 * Dialog base class that reports its own opening and closing to the server through Angular. The
 * constructor binds the wa-show and wa-after-hide events to the two component methods declared in
 * @NgMethods. Opening sends a CancelTasksEvent over the EventBusService. Closing sends a
 * StartSweepTasksEvent unless the page has set the global UWE_SESSION_LINES_ACTIVE or
 * UWE_INSTRUCTIONS_ACTIVE flag to exactly true.
 */
package za.co.pelbeto.web.theme;

import com.jwebmp.core.base.angular.client.annotations.references.NgComponentReference;
import com.jwebmp.core.base.angular.client.annotations.structures.NgMethod;
import com.jwebmp.core.base.angular.client.annotations.structures.NgMethods;
import com.jwebmp.core.base.angular.client.services.EventBusService;
import com.jwebmp.webawesome.components.dialog.WaDialog;

/**
 * Gives the generated component the EventBusService, which both methods reach as
 * this.eventBusService.
 */
@NgComponentReference(EventBusService.class)
@NgMethods({
		@NgMethod(value =
				          "  public onUweDialogShow() {\n" +
				          "    // Send directly to the server using the Angular EventBusService. No silent catch; let errors surface.\n" +
				          "    this.eventBusService.send('ajax', { eventClass: 'za.co.uwe.web.assist.events.CancelTasksEvent' }, 'onClick');\n" +
				          "  }\n"),
		@NgMethod(value =
				          "  public onUweDialogAfterHide() {\n" +
				          "    // If the Session Lines page is still active, do NOT start the sweep when a dialog closes.\n" +
				          "    // This prevents unintended sweep restarts when closing management dialogs on the lines page.\n" +
				          "    if ((window as any).UWE_SESSION_LINES_ACTIVE === true) {\n" +
				          "      return;\n" +
				          "    }\n" +
				          "    // If the Instructions page is active, also DO NOT start the sweep on dialog close.\n" +
				          "    // Instructions screen must keep the sweep paused the same as Session Lines.\n" +
				          "    if ((window as any).UWE_INSTRUCTIONS_ACTIVE === true) {\n" +
				          "      return;\n" +
				          "    }\n" +
				          "    // Otherwise, request GST sweep start via EventBusService. Server will validate session state.\n" +
				          "    this.eventBusService.send('ajax', { eventClass: 'za.co.uwe.web.assist.events.StartSweepTasksEvent' }, 'onClick');\n" +
				          "  }\n")
})
public class UWEDialog<J extends UWEDialog<J>>
		extends WaDialog<J>
{
	public UWEDialog()
	{
		// Every dialog built without an argument gets the id "uwe-dialog".
		this("uwe-dialog");
	}

	public UWEDialog(String id)
	{
		super(id);
		// Attach Angular event handlers
		// These will call the component methods injected via @NgMethod/@NgComponentReference above
		addAttribute("(wa-show)", "onUweDialogShow()");
		// Bound to after-hide rather than hide, so the sweep request goes out only once the dialog
		// has finished closing.
		addAttribute("(wa-after-hide)", "onUweDialogAfterHide()");
	}
}
