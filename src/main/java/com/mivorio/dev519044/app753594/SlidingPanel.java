/*
 * A LinearLayout that reads a panel duration from XML and loads a fade animation when it is built.
 * It holds a listener that sets the panel to GONE once an animation it is attached to ends.
 * SavedState carries a visibility value through a Parcel alongside the state of the superclass.
 */
package com.mivorio.dev519044.app753594;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

@SuppressWarnings("unused")
public class SlidingPanel extends LinearLayout {
	private int duration = 300;
	private boolean animating = false;
	private Animation animation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// Falls back to 300 when the panelDuration attribute is absent, matching the field's
		// initial value.
		duration = a.getInt(R.styleable.SlidingPanel_panelDuration, 300);
		a.recycle();
		this.animation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	/**
	 * Only onAnimationEnd acts: it hides the panel with GONE, so it no longer takes up layout
	 * space.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
			SlidingPanel.this.setVisibility(GONE);
		}

        @Override
        public final void onAnimationRepeat(Animation animation) {
		}

        @Override
        public final void onAnimationStart(Animation animation) {
		}

	};

	static class SavedState extends BaseSavedState {
		int visibility;

		/**
		 * Reads the superclass state first and then the int, in the same order writeToParcel
		 * writes them; changing one order without the other corrupts restored state.
		 */
		private SavedState(Parcel source) {
			super(source);
			this.visibility = source.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(visibility);
		}

		/**
		 * Parcelable needs this static CREATOR to rebuild SavedState from a Parcel and to allocate
		 * arrays of it.
		 */
		@SuppressWarnings("unused")
		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

            @Override
            public final SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

}
