package unnamed;

/**
 * Lets the user choose the camera picture size (bh.RESOLUTIONS); the choice is saved
 * as CAM_DEFAULT_RESOLUTION.
 */
public final class ResolutionForm extends ItemListScreen {

	private OptionItem[] rows;

	public ResolutionForm() {
		super(Strings.get("Camera"), null, false);
		bh.getResolution(); // loads the saved choice
		rows = new OptionItem[bh.RESOLUTIONS.length];
		for (int i = 0; i < rows.length; ++i) {
			String label = i == 0 ? Strings.get("Default")
					: new StringBuffer().append(bh.RESOLUTIONS[i][0]).append("x").append(bh.RESOLUTIONS[i][1]).toString();
			rows[i] = new OptionItem(this, label, i == bh.resolutionIndex ? "*" : "", "", 1, null, null);
			addItem(rows[i]);
		}
	}

	public final void show() {
		super.show();
		if (bh.resolutionIndex >= 0 && bh.resolutionIndex < rows.length) {
			selectItem(bh.resolutionIndex);
		}
	}

	public final boolean handleItemAction(WidgetBase item) {
		for (int i = 0; i < rows.length; ++i) {
			if (item == rows[i]) {
				bh.resolutionIndex = i;
				ConfigStore.saveConfig("CAM_DEFAULT_RESOLUTION", String.valueOf(i));
				bh.updateResolutionText();
				goBack();
				return true;
			}
		}
		return super.handleItemAction(item);
	}
}
