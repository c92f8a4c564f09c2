/*
 * Callback contract through which ActionDialog reports which of its buttons was clicked.
 */
package app.traffic;

public interface ActionDialogListener {
	public void onPositiveClick(ActionDialog dialog);
	public void onNegativeClick(ActionDialog dialog);
}
