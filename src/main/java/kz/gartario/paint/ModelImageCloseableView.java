/*
 * Stacks a delete icon above a ModelImageView in a vertical LinearLayout and passes the image data
 * and draw requests through to it. Setting layout params derives both children's sizes from the
 * given width. So setLayoutParams must come before prepareToDraw, which draws at the child's
 * params size.
 */
package kz.gartario.paint;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ModelImageCloseableView extends LinearLayout {
	private ImageView deleteImageView;
	private ModelImageView miView;

	public ModelImageCloseableView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		deleteImageView = new ImageView(context);
		deleteImageView.setImageResource(R.drawable.delete);
		miView = new ModelImageView(context);

		addView(deleteImageView);
		addView(miView);
	}

	public void setDeletable(boolean deletable) {
		if (deletable) {
			deleteImageView.setVisibility(VISIBLE);
		} else {
			// GONE, not INVISIBLE, so the hidden icon takes no space; the image's height is still
			// reduced by the icon size set in setLayoutParams.
			deleteImageView.setVisibility(GONE);
		}
	}

	public ImageView getDeleteImageView() {
		return deleteImageView;
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		// Child sizes come from params.width, so it must be in pixels. With width 200 the icon is
		// 50x50, the margin is 10 and the image gets height minus 60.
		final int deleteIconSize = params.width / 4;
		final int margin = params.width / 20;
		LinearLayout.LayoutParams deleteIconParams = new LayoutParams(deleteIconSize, deleteIconSize);
		deleteIconParams.setMargins(margin, margin, 0, 0);
		deleteImageView.setLayoutParams(deleteIconParams);
		LinearLayout.LayoutParams miViewParams = new LayoutParams(params.width, params.height - deleteIconSize - margin);
		miView.setLayoutParams(miViewParams);
		super.setLayoutParams(params);
	}

	public void prepareToDraw() {
		miView.prepareToDraw();
	}

	public ModelImageData getModelImageData() {
		return miView.getModelImageData();
	}

	public void setModelImageData(ModelImageData modelImageData) {
		miView.setModelImageData(modelImageData);
	}
}
