/*
 * Shows one course's downloaded classes on two tabs, videos and audio, each a RecyclerView over a
 * list of LiveData-wrapped class beans taken from DownloadInfoViewModel. The activity observes
 * three LiveData in the view model's content data: the two class lists, which replace each
 * adapter's data, and the course bean, which fills the header. Each row observes its own bean; on
 * every emission it registers a download listener with DownloadManager and draws the bean's
 * current state. Row clicks go back to the view model or open the player, and a left swipe asks
 * the view model to remove that class.
 */
package com.lanvitec.metis.download.view;

import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.lanvitec.metis.download.DownloadListener;
import com.lanvitec.metis.download.DownloadManager;
import com.lanvitec.metis.download.R;
import com.lanvitec.metis.download.db.Bean.ClassBean;
import com.lanvitec.metis.download.viewmodel.DownloadInfoViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import moe.evnetor.hoshiimiki.HoshiiMiki;
import moe.zenvezo.common.ui.RecycleViewDivider;
import moe.zenvezo.common.widget.AvalonViewPager;

public class DownloadInfoActivity extends AppCompatActivity {

    /**
     * Shared with the inner adapter, whose row clicks call onItemClick and whose swipes call
     * onItemRemove.
     */
    DownloadInfoViewModel viewModel;

    /**
     * Header views, found by initView and written by the course observer set up in onCreate.
     */
    TextView courseTitle;
    TextView courseFileCount;
    TextView courseTextCount;
    ImageView courseImageView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_info);
        initCustomActionBar();
        // initView has to run before the course observer below is registered, because that
        // observer writes the header fields it sets.
        initView();
        viewModel = ViewModelProviders.of(this).get(DownloadInfoViewModel.class);
        TabLayout tabLayout = findViewById(R.id.download_info_tabLayout);
        AvalonViewPager viewPager = findViewById(R.id.download_info_viewPager);
        viewPager.setEnableScroll(false);
        LayoutInflater inflater = getLayoutInflater();
        // Both pages inflate the same layout, so each holds its own download_info_recyclerview,
        // looked up from that page's view below.
        View videoView = inflater.inflate(R.layout.pager_download_info, null);
        View soundView = inflater.inflate(R.layout.pager_download_info, null);
        tabLayout.setupWithViewPager(viewPager);
        List<View> viewList = new ArrayList<>();
        viewList.add(videoView);
        viewList.add(soundView);
        // Titles pair with viewList by index: 0 is the video page and 1 the sound page.
        List<String> titleList = new ArrayList<>();
        titleList.add("视频");
        titleList.add("音频");
        // instantiateItem returns the Integer position as the page key, and isViewFromObject
        // parses it back through toString; the same two views are removed and re-added, so their
        // contents persist across tab switches.
        viewPager.setAdapter(new PagerAdapter() {

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
                return view == viewList.get(Integer.parseInt(o.toString()));
            }

            @Override
            public int getCount() {
                return viewList.size();
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView(viewList.get(position));
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                container.addView(viewList.get(position));
                return position;
            }

            @Nullable
            @Override
            public CharSequence getPageTitle(int position) {
                return titleList.get(position);
            }
        });

        RecyclerView videoRecyclerView = videoView.findViewById(R.id.download_info_recyclerview);
        LinearLayoutManager videoLinearLayoutManager = new LinearLayoutManager(this);
        videoLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        videoRecyclerView.setLayoutManager(videoLinearLayoutManager);
        videoRecyclerView.setItemAnimator(new DefaultItemAnimator());
        videoRecyclerView.addItemDecoration(new RecycleViewDivider(this, LinearLayoutManager.HORIZONTAL, 1, getResources().getColor(android.R.color.darker_gray)));
        // Each adapter starts from the list's current value; the observers registered below hand
        // it every later list.
        DownloadInfoAdapter videoAdapter = new DownloadInfoAdapter(viewModel.getContentData().getInfoVideoList().getValue());
        videoRecyclerView.setAdapter(videoAdapter);

        RecyclerView soundRecyclerView = soundView.findViewById(R.id.download_info_recyclerview);
        LinearLayoutManager soundLinearLayoutManager = new LinearLayoutManager(this);
        soundLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        soundRecyclerView.setLayoutManager(soundLinearLayoutManager);
        soundRecyclerView.setItemAnimator(new DefaultItemAnimator());
        soundRecyclerView.addItemDecoration(new RecycleViewDivider(this, LinearLayoutManager.HORIZONTAL, 1, getResources().getColor(android.R.color.darker_gray)));
        DownloadInfoAdapter soundAdapter = new DownloadInfoAdapter(viewModel.getContentData().getInfoSoundList().getValue());
        soundRecyclerView.setAdapter(soundAdapter);
        // LiveData delivers its latest value, if one has been set, to a new observer once the
        // activity is started, so setData can run again with the list the adapter already holds.
        viewModel.getContentData().getInfoVideoList().observe(this, videoAdapter::setData);
        viewModel.getContentData().getInfoSoundList().observe(this, soundAdapter::setData);
        // Example: videoCount 2, soundCount 1 and count 10 show 已下载2视频/1音频 and 共有10课时.
        viewModel.getContentData().getInfoCourse().observe(this, courseBean -> {
            courseTitle.setText(courseBean.getName());
            String filecount = "已下载" + courseBean.getVideoCount() + "视频/" + courseBean.getSoundCount() + "音频";
            courseFileCount.setText(filecount);
            String textCount = "共有" + courseBean.getCount() + "课时";
            courseTextCount.setText(textCount);
            Glide.with(this).load(courseBean.getImgUrl()).into(courseImageView);
        });
        // Each tab gets its own callback bound to its own adapter, so a swipe is reported to the
        // list it came from.
        new ItemTouchHelper(new IHCallback(videoAdapter)).attachToRecyclerView(videoRecyclerView);
        new ItemTouchHelper(new IHCallback(soundAdapter)).attachToRecyclerView(soundRecyclerView);

    }

    @Override
    protected void onDestroy() {
        // The rows' download listeners hold this screen; the manager drops them when it closes.
        DownloadManager.getInstance().unregisterAllListeners();
        super.onDestroy();
    }

    /**
     * 初始化自定义ActionBar
     */
    private void initCustomActionBar() {
        // The back control in the custom title bar just finishes the activity.
        ConstraintLayout actionback = findViewById(R.id.title_button_back);
        actionback.setOnClickListener(view -> finish());

    }

    void initView() {
        courseTitle = findViewById(R.id.download_info_title_text);
        courseFileCount = findViewById(R.id.download_info_file_count_text);
        courseTextCount = findViewById(R.id.download_info_count_text);
        courseImageView = findViewById(R.id.download_info_video_image);
        // Tapping this layout hides it, and nothing in this activity shows it again.
        LinearLayout layout = findViewById(R.id.layout);
        layout.setOnClickListener(view -> view.setVisibility(View.GONE));
    }

    /**
     * Allows left swipes only, with no drag, and passes the swiped holder's adapter position to
     * the adapter.
     */
    class IHCallback extends ItemTouchHelper.Callback {

        private DownloadInfoAdapter adapter;

        IHCallback(DownloadInfoAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            int dragFlags = 0;
            // With dragFlags 0 and no long-press drag, a completed left swipe is the only gesture
            // that reaches onSwiped.
            int swipeFlags = ItemTouchHelper.LEFT;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder
                viewHolder, @NonNull RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            adapter.onItemDissmiss(viewHolder.getAdapterPosition());
        }
    }

    /**
     * Implemented by DownloadInfoAdapter and called by IHCallback.onSwiped with the swiped row's
     * adapter position.
     */
    interface IOperationData {
        void onItemDissmiss(int position);
    }

    class DownloadInfoAdapter extends RecyclerView.Adapter<DownloadInfoAdapter.ViewHolder> implements IOperationData {

        /**
         * Each class bean sits in its own LiveData, so posting one entry redraws its row without
         * replacing the list.
         */
        List<MutableLiveData<ClassBean>> classList;

        public void setData(List<MutableLiveData<ClassBean>> newDataList) {
            // The rows of the old list no longer show, so their observers go.
            if (classList != null) {
                for (MutableLiveData<ClassBean> item : classList) {
                    item.removeObservers(DownloadInfoActivity.this);
                }
            }
            classList = newDataList;
            notifyDataSetChanged();
        }

        /**
         * Goes through setData while classList is still null, so no observers are removed on
         * construction.
         */
        DownloadInfoAdapter(List<MutableLiveData<ClassBean>> list) {
            setData(list);
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            TextView textViewTitle;
            TextView textViewState;
            TextView textViewDuratian;
            TextView textViewSize;
            ImageView imageView;
            ProgressBar progressBar;


            ViewHolder(@NonNull View itemView) {
                super(itemView);
                textViewTitle = itemView.findViewById(R.id.download_info_item_title_text);
                textViewState = itemView.findViewById(R.id.download_info_item_state_text);
                textViewDuratian = itemView.findViewById(R.id.download_info_item_duratian_text);
                textViewSize = itemView.findViewById(R.id.download_info_item_size_text);
                imageView = itemView.findViewById(R.id.download_info_item_image);
                progressBar = itemView.findViewById(R.id.download_info_item_progressBar);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_download_info, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // This holder carries an observer and a download listener tied to this position, so
            // RecyclerView is told not to reuse it for another one.
            holder.setIsRecyclable(false);
            // Every emission rebinds the views and registers the bean's listener anew. The switch
            // below draws the current state, and the listener handles later changes. An earlier
            // bind's observer of this row is removed first.
            classList.get(position).removeObservers(DownloadInfoActivity.this);
            // Title, duration, size and image are rewritten from the bean on each emission, before
            // the listener and the state switch run.
            classList.get(position).observe(DownloadInfoActivity.this, bean -> {
                holder.textViewTitle.setText(bean.getName());
                holder.textViewDuratian.setText(bean.getTime());
                holder.textViewSize.setText(bean.getSize());
                Glide.with(holder.itemView.getContext()).load(bean.getImgUrl()).into(holder.imageView);
                // Each callback sets the same views as its matching case in the switch below, so a
                // live event and a stored state draw the row alike; the callbacks close over this
                // holder and this bind's position.
                DownloadManager.getInstance().registerListener(bean, new DownloadListener() {
                    @Override
                    public void onStart() {
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.textViewState.setText("等待下载");
                        // A click hands the bean to the view model, then asks for this position to
                        // be bound again, which runs onBindViewHolder for it once more and so
                        // replaces the observer and listener.
                        holder.itemView.setOnClickListener(v -> {
                            viewModel.onItemClick(bean);
                            notifyItemChanged(position);
                        });
                    }

                    @Override
                    public void onStop() {
                        holder.textViewState.setText("已暂停");
                        holder.progressBar.setVisibility(View.VISIBLE);
                        // Length and seek are cast to int for the ProgressBar, which fills by
                        // progress over max: 500 of 2000 fills a quarter.
                        holder.progressBar.setMax((int) bean.getLength());
                        holder.progressBar.setProgress((int) bean.getSeek());
                        holder.itemView.setOnClickListener(v -> {
                            viewModel.onItemClick(bean);
                            notifyItemChanged(position);
                        });
                    }


                    @Override
                    public void onProgress(int length, int seek, String speed) {
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.progressBar.setMax(length);
                        holder.progressBar.setProgress(seek);
                        // Here the label shows the speed string from the event, while the matching
                        // switch case reads the bean's stored speed.
                        holder.textViewState.setText(speed);
                        holder.itemView.setOnClickListener(v -> {
                            viewModel.onItemClick(bean);
                            notifyItemChanged(position);
                        });
                    }

                    @Override
                    public void onFinish() {
                        holder.textViewState.setText("已下载");
                        holder.progressBar.setVisibility(View.GONE);
                        // This click no longer reaches the view model; it plays the file at the
                        // bean's path, passing the bean's name.
                        holder.itemView.setOnClickListener(v -> HoshiiMiki.getInstance().playOnActivity(DownloadInfoActivity.this, bean.getName(), new File(bean.getFilePath())));
                    }

                    @Override
                    public void onError() {
                        holder.progressBar.setVisibility(View.GONE);
                        holder.textViewState.setText("下载错误");
                    }
                });
                // Draws the state the bean holds now, since the listener only reports later
                // changes. The cases match onStart, onStop, onProgress, onError and onFinish in
                // that order; a state outside the five leaves the label, bar and click listener as
                // they were.
                switch (bean.getState()) {
                    case 2004287489:
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.textViewState.setText("等待下载");
                        holder.itemView.setOnClickListener(view -> {
                            viewModel.onItemClick(bean);
                            notifyItemChanged(position);
                        });

                        break;
                    case 2004287490:
                        holder.textViewState.setText("已暂停");
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.progressBar.setMax((int) bean.getLength());
                        holder.progressBar.setProgress((int) bean.getSeek());
                        holder.itemView.setOnClickListener(view -> {
                            viewModel.onItemClick(bean);
                            notifyItemChanged(position);
                        });

                        break;
                    case 2004287491:
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.progressBar.setMax((int) bean.getLength());
                        holder.progressBar.setProgress((int) bean.getSeek());
                        holder.textViewState.setText(bean.getSpeed());
                        holder.itemView.setOnClickListener(view -> {
                            viewModel.onItemClick(bean);
                            notifyItemChanged(position);
                        });

                        break;
                    case 2004287492:
                        holder.progressBar.setVisibility(View.GONE);
                        holder.textViewState.setText("下载错误");
                        break;
                    case 2004287493:
                        holder.textViewState.setText("已下载");
                        holder.progressBar.setVisibility(View.GONE);
                        holder.itemView.setOnClickListener(view -> HoshiiMiki.getInstance().playOnActivity(DownloadInfoActivity.this, bean.getName(), new File(bean.getFilePath())));
                        break;
                }
            });

        }

        @Override
        public int getItemCount() {
            return classList.size();
        }

        @Override
        public void onItemDissmiss(int position) {
            // classList is not edited here; the rows change only when the observer in onCreate
            // passes setData a new list.
            viewModel.onItemRemove(classList.get(position).getValue());
            notifyItemRemoved(position);
        }
    }
}
