/*
 * Full-screen translucent dialog that frames a view supplied by the caller inside a nine-patch
 * border loaded from assets, and overlays a close image that dismisses it. The constructor only
 * stores the context and child view, and onCreate builds the layout. It first builds the framed
 * child container and then the close image. Both go into one root RelativeLayout, so the close
 * image, added later, draws on top. Each asset load catches and prints its own failure, so a
 * missing image drops that decoration but still creates the dialog.
 */
package com.lorvorix.ext;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

public class CommonDialog extends Dialog
{
	/**
	 * Shared by all instances and used only when the root layout becomes the content view.
	 */
	public static FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);

	/**
	 * Passed to the Dialog constructor so that, around the framed content, the screen behind shows
	 * through.
	 */
	private static int theme = android.R.style.Theme_Translucent_NoTitleBar;
	/**
	 * Used as dp for the child's inset (multiplied by density) but as raw pixels for the
	 * container's inset. For example, at density 2.0 the child is inset by 34 px and the container
	 * by 17 px.
	 */
	private static int margin = 17;// 窗口边缘图的宽带
	
	/**
	 * Both fields are set once by the constructor and read later by the onCreate helpers.
	 */
	private Context theContext = null;
	private View theChildView = null;

	/**
	 * Root of the dialog; it must exist before setUpChildView and setCrossView run, because both
	 * add views to it.
	 */
	private RelativeLayout mContent;
	private RelativeLayout theViewContainer;
	private ImageView crossImageView;

	public CommonDialog(Context context, View childView)
	{
		super(context, theme);
		theContext = context;
		theChildView = childView;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why this call comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mContent = new RelativeLayout(theContext);
		mContent.setBackgroundColor(Color.TRANSPARENT);
		// Order matters: the container is added first, so the close image added next sits above
		// it.
		setUpChildView();
		setCrossView();
		setContentView(mContent, FILL);
	}

	protected void onBack()
	{
		dismiss();
	}

	/**
	 * Adds the close image with plain ViewGroup params and no RelativeLayout rules, so it lands at
	 * the root's top-left corner. If the asset fails to load, no close image is added at all.
	 */
	private void setCrossView()
	{
		crossImageView = new ImageView(theContext);
		crossImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CommonDialog.this.dismiss();
			}
		});
		AssetManager asseets = theContext.getAssets();
		InputStream is = null;
		try
		{
			is = asseets.open("config/dialog.9.close.png");
			// Decoded as an ordinary bitmap, because the close icon is drawn at its own size and
			// not stretched.
			Bitmap bm = BitmapFactory.decodeStream(is);
			BitmapDrawable crossDrawable = new BitmapDrawable(
					theContext.getResources(), bm);
			crossImageView.setImageDrawable(crossDrawable);

			mContent.addView(crossImageView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Closes the asset stream whether or not decoding succeeded.
			if (is != null)
			{
				try
				{
					is.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds the bordered container around the caller's view and adds it to the root, inset on
	 * every side.
	 */
	private void setUpChildView()
	{
		theViewContainer = new RelativeLayout(theContext);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		AssetManager asseets = theContext.getAssets();

		InputStream is = null;

		try
		{
			// If the asset cannot be opened, the margins stay zero and the stream stays null. The
			// background step below then throws, the outer catch absorbs it, and the child is
			// still added without a border.
			try
			{
				is = asseets.open("config/dialog.9.png");

				DisplayMetrics dm = theContext.getResources().getDisplayMetrics();
				float density = dm.density;

				// Converts the edge width to pixels. For example, 17 at density 3.0 gives 51 px,
				// which keeps the child inside the border art.
				lp.leftMargin = (int) (margin * density);
				lp.topMargin = (int) (margin * density);
				lp.rightMargin = (int) (margin * density);
				lp.bottomMargin = (int) (margin * density);
			} catch (Exception e)
			{
				e.printStackTrace();
			}

			// 注意，此处不能用BitmapDrawable，而是使用NinePatchDrawable()
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			// The nine-patch chunk supplies the stretch regions; the zero padding Rect leaves all
			// spacing to the margins.
			NinePatchDrawable npd = new NinePatchDrawable(
					theContext.getResources(), bitmap,
					bitmap.getNinePatchChunk(), new Rect(0, 0, 0, 0), null);
			theViewContainer.setBackgroundDrawable(npd);

		} catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// The child is added after the background is set, using the density-scaled margins.
		theViewContainer.addView(theChildView, lp);

		theViewContainer.setGravity(Gravity.CENTER);

		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		// These margins are not scaled by density, unlike the child's margins.
		lp1.leftMargin = margin;
		lp1.topMargin = margin;
		lp1.rightMargin = margin;
		lp1.bottomMargin = margin;
		mContent.addView(theViewContainer, lp1);
	}
}
