/*
 * Shows a dialog with a grid of share-platform icons. When an icon is tapped, it passes the
 * matching platform to ShareUtils to share either the app or a video, then dismisses itself. The
 * factory methods store the content type and an optional video path in the arguments.
 * onViewCreated reads them back and builds the icon list, and the click handler maps the tapped
 * drawable id back to a platform. Drawable ids are both the grid's items and the keys of that
 * mapping, so the list and the switch must stay in step.
 */
package com.alrovik.karthusorianna.share;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.alrovik.karthusorianna.R;
import com.alrovik.karthusorianna.sharing.DisplayUtils;
import com.alrovik.karthusorianna.sharing.ShareUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示分享平台的对话框
 *
 */
public class ShareGridDialogFragment extends DialogFragment {
	private GridView gridView;
	/**
	 * Decides which icons appear and which ShareUtils method a tap calls.
	 */
	private ShareUtils.ShareContentType shareType;
	/**
	 * Null when sharing the app, because only the video factory stores a path.
	 */
	private String videoPath;
	
	/**
	 * Creates a fragment for sharing the app itself; no video path is stored.
	 */
	public static ShareGridDialogFragment newAppInstance() {
		Bundle args = new Bundle();
		args.putSerializable("ARGS_SHARE_TYPE", ShareUtils.ShareContentType.APP);
		ShareGridDialogFragment fragment = new ShareGridDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}
	public static ShareGridDialogFragment newVideoInstance(String videoPath) {
		Bundle args = new Bundle();
		args.putString("ARGS_SHARE_VIDEO_PATH", videoPath);
		args.putSerializable("ARGS_SHARE_TYPE", ShareUtils.ShareContentType.VIDEO);
		ShareGridDialogFragment fragment = new ShareGridDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		shareType = (ShareUtils.ShareContentType) getArguments().getSerializable("ARGS_SHARE_TYPE");
		videoPath = getArguments().getString("ARGS_SHARE_VIDEO_PATH");
		gridView = (GridView) view.findViewById(R.id.grid_view);
		final ShareIconAdapter iconAdapter = new ShareIconAdapter(getActivity());
		// The Google+ icon is offered only when Play services reports success on this device.
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		List<Integer> icons = new ArrayList<>();
		icons.add(R.drawable.icon_facebook);
		if(errorCode == ConnectionResult.SUCCESS) {
			icons.add(R.drawable.icon_google);
		}
		// Example: a video share with Play services gives five icons (Facebook, Google, YouTube,
		// Instagram, other). An app share without Play services gives two (Facebook, Twitter).
		if(shareType == ShareUtils.ShareContentType.VIDEO) {
			icons.add(R.drawable.icon_youtube);
			icons.add(R.drawable.icon_instagram);
			icons.add(R.drawable.icon_other);
		} else {
			icons.add(R.drawable.icon_twitter);
		}
		iconAdapter.addIcons(icons);
		gridView.setAdapter(iconAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter item is the drawable id itself, so the cases below must use the same
				// constants the list was built from.
				int iconId = (Integer) parent.getAdapter().getItem(position);
				final ShareUtils.SharePlatform platform;
				switch (iconId) {
				case R.drawable.icon_facebook:
					platform = ShareUtils.SharePlatform.FACEBOOK;
					break;
				case R.drawable.icon_google:
					platform = ShareUtils.SharePlatform.GOOGLE_PLUS;
					break;
				case R.drawable.icon_youtube:
					platform = ShareUtils.SharePlatform.YOUTUBE;
					break;
				case R.drawable.icon_instagram:
					platform = ShareUtils.SharePlatform.INSTAGRAM;
					break;
				case R.drawable.icon_other:
					platform = ShareUtils.SharePlatform.OTHER;
					break;
				case R.drawable.icon_twitter:
					platform = ShareUtils.SharePlatform.TWITTER;
					break;
				default:
					// No icon added above reaches this case; an unknown id would pass a null
					// platform to ShareUtils.
					platform = null;
					break;
				}
				if(shareType == ShareUtils.ShareContentType.APP) {
					ShareUtils.shareAppToPlatform(getActivity(), platform);
				} else if(shareType == ShareUtils.ShareContentType.VIDEO) {
					ShareUtils.shareToPlatform(getActivity(), platform, videoPath);
				}
				// The dialog closes after any tap, even if shareType matched neither branch and
				// nothing was shared.
				ShareGridDialogFragment.this.dismiss();
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.share_grid, container, false);
	}
	
	@Override
	public int getTheme() {
		// The dialog window takes this style.
		return R.style.ShareAlertDialogStyle;
	}
	
	/**
	 * Adapter whose items are drawable resource ids, each shown as a square image of one fixed
	 * size.
	 */
	private final static class ShareIconAdapter extends BaseAdapter{
		
		private int iconSize = 0;
		private Context context;
		private List<Integer> icons = new ArrayList<>();
		
		public ShareIconAdapter(Context ctx) {
			context = ctx;
			// The cell size is computed once from 50.0f through DisplayUtils and reused for every
			// cell.
			iconSize = DisplayUtils.dpToPx(context, 50.0f);
		}
		
		/**
		 * Appends instead of replacing, so a second call would list the icons twice.
		 */
		public void addIcons(List<Integer> icons) {
			this.icons.addAll(icons);
		}
		
		@Override
		public int getCount() {
			return icons.size();
		}

		@Override
		public Object getItem(int position) {
			return getIcon(position);
		}
		
		public Integer getIcon(int position) {
			return icons.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0; the click handler finds items by position, not by id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iconImageView = null;
			// Only new cells get the square layout params and scale type; recycled views keep
			// theirs and just change the image.
			if(convertView == null) {
				iconImageView = new ImageView(context);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(iconSize, iconSize);
				iconImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				iconImageView.setLayoutParams(params);
			} else {
				iconImageView = (ImageView) convertView;
			}
			iconImageView.setImageResource(getIcon(position));
			return iconImageView;
		}
		
	}
	
}
