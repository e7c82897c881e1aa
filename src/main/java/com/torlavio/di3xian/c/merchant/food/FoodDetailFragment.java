/*
 * Shows the detail page of one FoodBean passed in the fragment arguments under the key "food".
 * onCreateView inflates the layout, injects the annotated views and reads the bean; initView,
 * called from onActivityCreated after that injection, fills the navigation bar and appends views
 * built in code to detail_lay. The views go in this order: a square image, an ingredients header
 * with one row and divider per material entry, then a steps header with one row and divider per
 * step, all read from the bean's detail map.
 */
package com.torlavio.di3xian.c.merchant.food;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlavio.di3xian.c.R;
import com.torlavio.di3xian.c.base.BaseFragment;
import com.torlavio.di3xian.c.base.NavigationBar;
import com.torlavio.di3xian.c.utils.ProjectConfig;
import com.torlavio.di3xian.c.utils.WebImage;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;
import java.util.Map;

public class FoodDetailFragment extends BaseFragment{
    private static final String TAG = FoodDetailFragment.class.getName();
    @ViewInject(R.id.navigation_bar)  private NavigationBar mNavigationBar;
    @ViewInject(R.id.detail_lay) private LinearLayout mDetailLay;

    private FoodBean mFood;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.food_detail, container, false);
        ViewUtils.inject(this, view);

        // The arguments bundle must carry a FoodBean under "food"; initView reads its detail map
        // without a null check.
        mFood = (FoodBean)getArguments().getSerializable("food");

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the injected views and mFood are ready when initView uses
        // them.
        initView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void initView(){

        mNavigationBar.setButtonText(getString(R.string.reserve), getString(R.string.detail), null);
        // Only the left button acts, by calling popFragment; the right and title handlers are
        // empty.
        mNavigationBar.setButtonClickListener(new NavigationBar.NavigationClickListener() {
            @Override
            public void onRightClick() {

            }
            @Override
            public void onTitleClick() {

            }
            @Override
            public void onLeftClick() {
                popFragment();
            }
        });

        // The image is a square as wide as the screen, and FIT_XY stretches the picture to fill it
        // whatever its aspect ratio.
        ImageView foodImage = new ImageView(getActivity());
        foodImage.setLayoutParams(new LinearLayout.LayoutParams(
                ProjectConfig.screenWidth,
                ProjectConfig.screenWidth));
        foodImage.setScaleType(ImageView.ScaleType.FIT_XY);

        Map<String, Object> detail = mFood.getDetailMap();

        // Only the first entry of the "image" list is loaded, from its "url" key, with
        // R.drawable.avatar as WebImage's second argument; when the list is missing or empty the
        // image view is still added, without a picture.
        List<Map<String, String>> image = (List<Map<String, String>>) detail.get("image");
        if(image != null && image.size()>0) {
            Map<String, String> imgMap = image.get(0);
            WebImage.getInstance(getActivity()).setImageUrl(foodImage, R.drawable.avatar, imgMap.get("url"));
        }

        mDetailLay.addView(foodImage);

        // Each section sits in its own try, so a missing or malformed "material" list stops only
        // this section; its header is already added, so the page shows it with no rows, and the
        // steps section still runs.
        try {
            TextView materialTitle = new TextView(getActivity());
            materialTitle.setText("配料:");
            materialTitle.setTextColor(Color.BLACK);
            materialTitle.setTextSize(16);
            materialTitle.setPadding(20, 10, 10, 10);
            // 30 dp: a density of 1.5 gives 45 pixels.
            materialTitle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int)(ProjectConfig.screenDensity * 30)));
            materialTitle.setBackgroundColor(Color.parseColor("#EFEFF4"));
            mDetailLay.addView(materialTitle);

            // Each entry is a map whose "name" value becomes one row, followed by a divider as
            // tall as the density truncated to whole pixels, so a density of 1.5 gives a 1-pixel
            // line.
            List<Map> mapList = (List<Map>)detail.get("material");
            for (int i =0; i < mapList.size(); i++) {
                Map matMap = mapList.get(i);

                String matName = (String) matMap.get("name");
                TextView matTstTv = new TextView(getActivity());
                matTstTv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                matTstTv.setText(matName);
                matTstTv.setTextSize(16);
                matTstTv.setPadding(40, 10, 10, 10);
                matTstTv.setTextColor(Color.BLACK);
                mDetailLay.addView(matTstTv);

                View matLine = new View(getActivity());
                matLine.setBackgroundColor(Color.parseColor("#EFEFF4"));
                matLine.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) ProjectConfig.screenDensity));
                mDetailLay.addView(matLine);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        try {
            TextView stepTitle = new TextView(getActivity());
            stepTitle.setText("步骤:");
            stepTitle.setTextColor(Color.BLACK);
            stepTitle.setTextSize(16);
            stepTitle.setPadding(20, 10, 10, 10);
            stepTitle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int)ProjectConfig.screenDensity * 30));
            stepTitle.setBackgroundColor(Color.parseColor("#EFEFF4"));
            mDetailLay.addView(stepTitle);

            // Step entries use the same "name" key and the same row and divider layout as the
            // materials above.
            List<Map> mapList = (List<Map>)detail.get("steps");
            for (int i =0; i < mapList.size(); i++) {
                Map matMap = mapList.get(i);

                String matName = (String) matMap.get("name");
                TextView matTstTv = new TextView(getActivity());
                matTstTv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                matTstTv.setText(matName);
                matTstTv.setTextSize(16);
                matTstTv.setTextColor(Color.BLACK);
                matTstTv.setPadding(40, 10, 10, 10);
                mDetailLay.addView(matTstTv);

                View matLine = new View(getActivity());
                matLine.setBackgroundColor(Color.parseColor("#EFEFF4"));
                matLine.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) ProjectConfig.screenDensity));
                mDetailLay.addView(matLine);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

    }
}
