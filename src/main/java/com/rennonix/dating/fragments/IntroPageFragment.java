/*
 * Builds one intro page from its index argument: a title and a text from string arrays, and an
 * image loaded with Picasso, fitted and center-cropped. The image set is chosen once, when the
 * class loads, by whether the language is Cyrillic, so a language change while the process runs
 * does not switch it.
 */
package com.rennonix.dating.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rennonix.dating.R;
import com.squareup.picasso.Picasso;

import app.media.LanguageUtils;

public class IntroPageFragment extends Fragment {
    /**
     * Four images per language, so the index must be 0 to 3; the same index also picks from both
     * string arrays.
     */
    public static int[] introImages = LanguageUtils.isCyrillicLanguage() ?
            new int[] {R.drawable.intro_image_1_ru, R.drawable.intro_image_2_ru,
                    R.drawable.intro_image_3_ru, R.drawable.intro_image_4_ru } :
            new int[] {R.drawable.intro_image_1_en, R.drawable.intro_image_2_en,
                    R.drawable.intro_image_3_en, R.drawable.intro_image_4_en };

    public static IntroPageFragment newInstance(int index) {
        IntroPageFragment introPageFragment = new IntroPageFragment();

        Bundle args = new Bundle();
        // The index is kept in the arguments so a recreated page shows the same content.
        args.putInt("index", index);
        introPageFragment.setArguments(args);

        return introPageFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.intro_page_fragment, null);

        int index = getArguments().getInt("index");

        TextView title = (TextView) view.findViewById(R.id.title_tv);
        title.setText(getResources().getStringArray(R.array.intro_titles)[index]);

        TextView text = (TextView) view.findViewById(R.id.text_tv);
        text.setText(getResources().getStringArray(R.array.intro_texts)[index]);

        ImageView image = (ImageView) view.findViewById(R.id.image_iv);

        Picasso.with(getActivity()
                .getApplicationContext())
                .load(introImages[index])
                .fit()
                .centerCrop()
                .into(image);

        return view;
    }
}
