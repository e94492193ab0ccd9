// Stand-in for the host: the toolbar features of a form, every one on until a form helper turns
// it off.
package br.com.meldaria.modelcore.util;

public class DynaformToolBarManager {

	private boolean usePersonalizedFilter = true;
	private boolean useFormConfigger = true;
	private boolean useDBNavAddButton = true;
	private boolean useDBNavCopyButton = true;
	private boolean useDBNavRemoveButton = true;
	private boolean useDBNavAttachmentButton = true;

	public void setUsePersonalizedFilter(boolean v) { usePersonalizedFilter = v; }
	public void setUseFormConfigger(boolean v) { useFormConfigger = v; }
	public void setUseDBNavAddButton(boolean v) { useDBNavAddButton = v; }
	public void setUseDBNavCopyButton(boolean v) { useDBNavCopyButton = v; }
	public void setUseDBNavRemoveButton(boolean v) { useDBNavRemoveButton = v; }
	public void setUseDBNavAttachmentButton(boolean v) { useDBNavAttachmentButton = v; }

	public boolean isUsePersonalizedFilter() { return usePersonalizedFilter; }
	public boolean isUseFormConfigger() { return useFormConfigger; }
	public boolean isUseDBNavAddButton() { return useDBNavAddButton; }
	public boolean isUseDBNavCopyButton() { return useDBNavCopyButton; }
	public boolean isUseDBNavRemoveButton() { return useDBNavRemoveButton; }
	public boolean isUseDBNavAttachmentButton() { return useDBNavAttachmentButton; }

	/** The features as name=value pairs, in the order the runner prints them. */
	@Override
	public String toString() {
		return "usePersonalizedFilter=" + usePersonalizedFilter + ", useFormConfigger=" + useFormConfigger
				+ ", useDBNavAddButton=" + useDBNavAddButton + ", useDBNavCopyButton=" + useDBNavCopyButton
				+ ", useDBNavRemoveButton=" + useDBNavRemoveButton + ", useDBNavAttachmentButton=" + useDBNavAttachmentButton;
	}
}
