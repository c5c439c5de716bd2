package unnamed;

/**
 * Lets the user choose the camera picture size (CameraCapture.RESOLUTIONS); the choice is saved
 * as CAM_DEFAULT_RESOLUTION.
 */
public final class ResolutionForm extends ItemListScreen {

	/**
	 * One row per entry of CameraCapture.RESOLUTIONS, same index.
	 */
	private OptionItem[] rows;

	public ResolutionForm() {
		super(Strings.get("Camera"), null, false);
		CameraCapture.getResolution(); // loads the saved choice
		rows = new OptionItem[CameraCapture.RESOLUTIONS.length];
		for (int i = 0; i < rows.length; ++i) {
			// Row 0 reads Default; the others show width x height from the table.
			String label = i == 0 ? Strings.get("Default")
					: new StringBuffer().append(CameraCapture.RESOLUTIONS[i][0]).append("x").append(CameraCapture.RESOLUTIONS[i][1]).toString();
			rows[i] = new OptionItem(this, label, i == CameraCapture.resolutionIndex ? "*" : "", "", 1, null, null);
			addItem(rows[i]);
		}
	}

	public final void show() {
		super.show();
		// The saved index may lie outside the table, so a row is selected only when it is in
		// range.
		if (CameraCapture.resolutionIndex >= 0 && CameraCapture.resolutionIndex < rows.length) {
			selectItem(CameraCapture.resolutionIndex);
		}
	}

	/**
	 * Picking a row saves its index as text and leaves the screen; other widgets go to the base
	 * handler.
	 */
	public final boolean handleItemAction(WidgetBase item) {
		for (int i = 0; i < rows.length; ++i) {
			if (item == rows[i]) {
				CameraCapture.resolutionIndex = i;
				ConfigStore.saveConfig("CAM_DEFAULT_RESOLUTION", String.valueOf(i));
				CameraCapture.updateResolutionText();
				goBack();
				return true;
			}
		}
		return super.handleItemAction(item);
	}
}
