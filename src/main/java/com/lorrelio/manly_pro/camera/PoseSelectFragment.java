/*
 * Shows poses from an asset JSON config in a horizontal carousel, with a row of sub-type tabs and
 * a dot indicator kept in step with it. initData runs in onCreate, before the views exist. It
 * splits the pose list into sub-type groups and stamps each pose with its group index, its
 * position in the group and the group size; the indicator and tab row later read these numbers.
 * When the carousel comes to rest, the indicator, the highlighted tab and the tab scroll position
 * are updated. Tapping a tab scrolls the carousel to that group's first pose. Tapping a pose, or
 * confirming, decodes the pose's full image from assets and passes the Bitmap to the registered
 * BitmapCallback.
 */
package com.lorrelio.manly_pro.camera;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.google.gson.reflect.TypeToken;
import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.base.BaseFragment;
import com.lorrelio.manly_pro.entity.PoseResEntity;
import com.lorrelio.manly_pro.utils.AssetReader;
import com.lorrelio.manly_pro.utils.DensityUtils;
import com.lorrelio.manly_pro.utils.GsonFileReader;
import com.lorrelio.manly_pro.utils.ScreenUtils;
import com.lorrelio.manly_pro.utils.analytic.EventLogger;
import com.lorrelio.manly_pro.utils.debounce.SingleClickListener;
import com.lorrelio.manly_pro.widget.IndicatorView;
import com.lorrelio.manly_pro.widget.roundedimageview.RoundedImageView;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import de.morrox.fontinator.FontTextView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PoseSelectFragment extends BaseFragment {
    private final String TAG = "TempleteFragment";

    private View rootLayout;
    private View confirmButton;

    private IndicatorView indicator;
    private DiscreteScrollView poseScroller;
    private RecyclerView groupRecycler;

    private EventLogger analytics;

    private AssetManager assets;
    /**
     * Loaded once in initData; the list entries are annotated in place with groupIndex, itemIndex
     * and groupSize.
     */
    private List<PoseResEntity> poses;
    /**
     * One entry per new sub type met while walking poses in order; a pose's groupIndex is its
     * position in this list.
     */
    private List<SubTypeGroup> groups;
    /**
     * itemWidth and itemHeight are set only in the first global layout callback; bindPoseHolder
     * sizes images from them.
     */
    private int itemWidth;
    private int itemHeight;
    private GroupAdapter groupAdapter;
    /**
     * Set when the carousel settles; stays null until then unless the confirm button falls back to
     * the first pose.
     */
    private PoseResEntity selectedPose;

    private BitmapCallback listener;
    private final String poseKey = "pose";

    @Override
    protected void initView(View view) {

    }

    public void setListener(BitmapCallback listener) {
        this.listener = listener;
    }

    @Override
    public void prepare() {

    }

    public static PoseSelectFragment newInstance() {
        return new PoseSelectFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Data is built here with getActivity(), before onCreateView, which reads groups and poses
        // straight away.
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (analytics != null) {
            analytics.release();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera_templete, container, false);

        rootLayout = findView(view, R.id.layout_root);
        // An empty listener still makes the root view clickable, so taps on it are consumed
        // instead of passing to views behind it.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        confirmButton = findView(view, R.id.tv_ok);

        indicator = findView(view, R.id.indicator);
        poseScroller = findView(view, R.id.recycler_content);
        groupRecycler = findView(view, R.id.recycler_group);

        // Carousel height is only known after layout. The listener removes itself so it runs once.
        // It then fixes the item size: the carousel's height, and the screen width minus 80dp.
        // Only after that is the adapter attached, so no item is bound with zero sizes.
        poseScroller.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                poseScroller.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                itemHeight = poseScroller.getHeight();
                itemWidth = ScreenUtils.getScreenWidth() - DensityUtils.dpToPx(80.0F);
                poseScroller.setAdapter(new PoseAdapter());
            }
        });

        ((SimpleItemAnimator) poseScroller.getItemAnimator()).setSupportsChangeAnimations(false);

        poseScroller.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Only when scrolling stops: the centred pose becomes selectedPose, and the
                // indicator, tab highlight and tab scroll position are set from its stamped group
                // numbers.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int pos = poseScroller.getCurrentItem();
                    selectedPose = poses.get(pos);
                    indicator.setIndicatorCount(selectedPose.groupSize);
                    indicator.setSelectedNum(selectedPose.itemIndex);
                    groupAdapter.selectedIndex = selectedPose.groupIndex;
                    groupAdapter.notifyDataSetChanged();
                    // Scrolls the tab row so the selected group's tab moves to the horizontal
                    // centre (see calculateDxToMakeVisible).
                    groupRecycler.getLayoutManager().startSmoothScroll(groupAdapter.createScroller(selectedPose.groupIndex));
                }


                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        poseScroller.setItemTransitionTimeMillis(50);
        poseScroller.setItemTransformer(new ScaleTransformer.Builder()
                .setMinScale(0.8333333f)
                .build());

        // Before any scroll settles, the indicator shows the first group's pose count.
        indicator.setIndicatorCount(groups.get(0).count);

        groupRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), OrientationHelper.HORIZONTAL, false));
        groupAdapter = new GroupAdapter();
        groupRecycler.setAdapter(groupAdapter);

        confirmButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSafeClick(View v) {
                // If the carousel never settled, the first pose is used. With an empty list
                // selectedPose stays null, and onPoseSelected then does nothing.
                if ((selectedPose == null) && (poses.size() > 0)) {
                    selectedPose = poses.get(0);
                }
                onPoseSelected(selectedPose);
            }
        });

        return view;
    }

    private void onPoseSelected(PoseResEntity pose) {
        if (pose != null) {
            // Logs one analytics event for each known sub type; any other sub type is not logged,
            // but its bitmap is still delivered.
            if ("Selfie".equals(pose.subType)) {
                analytics.logEvent("camera_selfie");
            } else if ("Couple".equals(pose.subType)) {
                analytics.logEvent("camera_cuple");
            } else if ("Groufie".equals(pose.subType)) {
                analytics.logEvent("camera_groufie");
            } else if ("Model".equals(pose.subType)) {
                analytics.logEvent("camera_model");
            } else if ("Female".equals(pose.subType)) {
                analytics.logEvent("camera_female");
            }

            // The full-size image is named by originFile; the result is null if the asset cannot
            // be opened or decoded, and it is passed on as is.
            Bitmap bitmap = loadBitmap(pose.originFile);
            if (listener != null) {
                listener.onBitmapReady(bitmap);
            }
        }
    }

    private void initData() {
        analytics = new EventLogger(getActivity());

        assets = getActivity().getAssets();
        poses = loadPoses();
        groups = new ArrayList<>();
        // Split the poses into sub type groups and give each pose its group index, position and group size
        String last = "xxx";
        int index = -1;
        int itemIndex = 0;
        int count = 0;
        for (int i = 0; i < poses.size(); i++) {
            if (!last.equals(poses.get(i).subType)) {
                last = poses.get(i).subType == null ? "xxx_xxx" : poses.get(i).subType;
                count = 0;
                for (int j = i; j < poses.size(); j++) {
                    if (last.equals(poses.get(j).subType)) {
                        count++;
                    }
                }

                SubTypeGroup group = new SubTypeGroup();
                group.subType = poses.get(i).subType;
                group.count = count;
                groups.add(group);
                index++;

                poses.get(i).groupIndex = index;
                poses.get(i).itemIndex = 0;
                poses.get(i).groupSize = count;
                itemIndex = 0;
            } else {
                itemIndex++;
                poses.get(i).groupIndex = index;
                poses.get(i).itemIndex = itemIndex;
                poses.get(i).groupSize = count;
            }
        }
    }

    /**
     * Copies pose/config.json to a temp file and parses it with Gson as a list of PoseResEntity;
     * on IOException the empty list is returned.
     */
    private List<PoseResEntity> loadPoses() {
        List<PoseResEntity> temp = new ArrayList<>();
        try {
            Type type = new TypeToken<ArrayList<PoseResEntity>>() {
            }.getType();
            temp = GsonFileReader.fromJsonFile(AssetReader.copyAssetToTempFile(getActivity(), "pose/config.json"), type);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return temp;
    }

    /**
     * Paths are relative to the pose/ asset folder. The finally block closes the stream even if
     * decoding throws. An IOException is only printed, and null is returned.
     */
    private Bitmap loadBitmap(String fileName) {
        Bitmap bitmap = null;
        String path = "pose/" + fileName;
        try {
            InputStream in = assets.open(path);
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private class PoseAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createPoseHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPoseHolder((PoseViewHolder) holder, position);
        }

        /**
         * Each item is itemWidth wide and as tall as the carousel. Tapping it selects the pose at
         * the holder's current adapter position directly.
         */
        public PoseViewHolder createPoseHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_camera_templete_item_res, parent, false);
            final PoseViewHolder holder = new PoseViewHolder(view);

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            holder.itemView.setLayoutParams(params);
            holder.itemView.setOnClickListener(new SingleClickListener() {
                @Override
                public void onSafeClick(View v) {
                    int pos = holder.getAdapterPosition();
                    onPoseSelected(poses.get(pos));
                }
            });
            return holder;
        }

        /**
         * Fits the small thumbnail inside itemWidth by itemHeight, keeping its aspect ratio.
         * Example: item 600x800 (ratio 0.75), thumbnail 400x300 (ratio 1.33). The thumbnail is
         * wider, so width becomes 600 and height 600 * 300 / 400 = 450.
         */
        public void bindPoseHolder(PoseViewHolder holder, int position) {
            Bitmap bitmap = loadBitmap(poses.get(position).originFileThumbSmall);
            int actionWidth = bitmap.getWidth();
            int actionHeight = bitmap.getHeight();
            int imageWidth = 0;
            int imageHeight = 0;
            float ratio = actionWidth / (float) actionHeight;
            float acRatio = itemWidth / (float) itemHeight;
            if (ratio > acRatio) {
                imageWidth = itemWidth;
                imageHeight = (int) (itemWidth * (actionHeight / (float) actionWidth));
            } else {
                imageHeight = itemHeight;
                imageWidth = (int) (itemHeight * (actionWidth / (float) actionHeight));
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
            params.width = imageWidth;
            params.height = imageHeight;
            holder.image.setLayoutParams(params);
            holder.image.setImageBitmap(bitmap);
        }

        @Override
        public int getItemCount() {
            return poses.size();
        }
    }

    private class PoseViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView image;

        public PoseViewHolder(View itemView) {
            super(itemView);
            image = (RoundedImageView) itemView.findViewById(R.id.image);
        }
    }

    private class GroupAdapter extends RecyclerView.Adapter {

        private final int itemSize = DensityUtils.dpToPx(180.0F);

        /**
         * Position of the highlighted tab; bindGroupHolder draws it white and the others grey, so
         * changes must be followed by a notify call.
         */
        public int selectedIndex;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createGroupHolder(parent, viewType);
        }

        /**
         * One scroller instance is shared by every tab scroll. Its speed is 150 / densityDpi
         * milliseconds per pixel.
         */
        private LinearSmoothScroller scroller = new LinearSmoothScroller(groupRecycler.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return 150f / displayMetrics.densityDpi;
            }

            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return ((LinearLayoutManager) groupRecycler.getLayoutManager()).computeScrollVectorForPosition(targetPosition);
            }

            // Scrolls so that the target view ends up in the horizontal center of the list
            @Override
            public int calculateDxToMakeVisible(View view, int snapPreference) {
                final RecyclerView.LayoutManager layoutManager = getLayoutManager();
                if (layoutManager == null || !layoutManager.canScrollHorizontally()) {
                    return 0;
                }

                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
                final int left = layoutManager.getDecoratedLeft(view) - params.leftMargin;
                final int right = layoutManager.getDecoratedRight(view) + params.rightMargin;
                // start is the left offset that centres the view in the list. Widening the view's
                // edges by start on each side makes calculateDtToFit align the view's centre with
                // the list's centre for start or end snapping. Example with no padding: list 1000
                // wide, tab 200 wide, start 400; a tab at left 700 with start snapping gives dx
                // 400 - 700 = -300, moving it to 400.
                final int start = groupRecycler.getWidth() / 2 - view.getWidth() / 2;
                final int dx = calculateDtToFit(left - start, right + start,
                        layoutManager.getPaddingLeft(),
                        layoutManager.getWidth() - layoutManager.getPaddingRight(),
                        snapPreference);
                return dx;
            }
        };

        /**
         * Any index outside 1 to getItemCount() - 1 targets position 0, so negative or too-large
         * indexes are harmless. Returns the shared scroller with its target updated.
         */
        public LinearSmoothScroller createScroller(int index) {
            if ((index > 0) && (index < getItemCount())) {
                scroller.setTargetPosition(index);
            } else {
                scroller.setTargetPosition(0);
            }
            return scroller;
        }

        public GroupViewHolder createGroupHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_camera_templete_item_group, parent, false);
            final GroupViewHolder holder = new GroupViewHolder(view);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finds the first pose whose subType matches the tapped group.
                    // TextUtils.equals also matches two nulls. If nothing matches, position stays
                    // 0.
                    int pos = holder.getAdapterPosition();
                    int position = 0;
                    for (int i = 0; i < poses.size(); i++) {
                        if (TextUtils.equals(poses.get(i).subType, groups.get(pos).subType)) {
                            position = i;
                            break;
                        }
                    }
                    // When this scroll comes to rest, the carousel's idle listener updates
                    // selectedPose and the indicator.
                    poseScroller.smoothScrollToPosition(position);

                    selectedIndex = pos;
                    groupRecycler.getLayoutManager().startSmoothScroll(groupAdapter.createScroller(selectedIndex));
                    GroupAdapter.this.notifyDataSetChanged();
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindGroupHolder((GroupViewHolder) holder, position);
        }

        public void bindGroupHolder(GroupViewHolder holder, int position) {
            // The tab text is the raw subType string from the config.
            holder.label.setText(groups.get(position).subType);
            if (position == selectedIndex) {
                holder.label.setTextColor(Color.WHITE);
            } else {
                holder.label.setTextColor(Color.parseColor("#8d8d8d"));
            }
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }
    }

    private class GroupViewHolder extends RecyclerView.ViewHolder {
        FontTextView label;

        public GroupViewHolder(View itemView) {
            super(itemView);
            label = ((FontTextView) itemView.findViewById(R.id.text));
        }
    }

    /**
     * One tab entry: the sub type, and the number of poses counted for it in initData.
     */
    private class SubTypeGroup {
        public String subType;
        public int count;
    }

    /**
     * Receives the decoded full-size pose image, which may be null when loadBitmap failed.
     */
    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }

}
