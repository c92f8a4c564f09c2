/*
 * Static view helpers for list items. updateFuelPrices writes each known fuel price into its row
 * and makes that row's text, icon and label fully opaque. setBrandIcon sets a brand drawable from
 * the first service record. The isAhead methods test whether a kilometre position lies ahead in
 * the direction of travel.
 */
package app.traffic;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selritor.fipili.R;

import java.util.ArrayList;

/**
 * Utility class to perform view binding and UI manipulation
 */
public class ViewBinder {

    /**
     * Only the views of fuel codes present in prices are touched, and here alpha is only ever set
     * to 1, never lowered.
     */
    public static void updateFuelPrices(View itemView, ArrayList<AdsPrice> prices) {

        for (AdsPrice fuelInfo : prices) {
            // Needed because a switch on a null String throws NullPointerException.
            if (fuelInfo.getCrbType() == null)
                continue;
            // Codes match exactly and case-sensitively. Unknown codes fall through the switch
            // untouched, and a repeated code overwrites the earlier price.
            switch (fuelInfo.getCrbType())
            {
                case "BEN":
                    TextView gasolineTv = (TextView) itemView.findViewById(R.id.gasoline_price);
                    gasolineTv.setAlpha(1);
                    gasolineTv.setText(fuelInfo.getPrice());
                    ImageView gasolineIcon = (ImageView) itemView.findViewById(R.id.gasoline_icon);
                    gasolineIcon.setAlpha(1f);
                    TextView gasolineLabel = (TextView) itemView.findViewById(R.id.gasoline_label);
                    gasolineLabel.setAlpha(1);
                    break;
                case "DIS":
                    TextView dieselTv = (TextView) itemView.findViewById(R.id.diesel_price);
                    dieselTv.setAlpha(1);
                    dieselTv.setText(fuelInfo.getPrice());
                    ImageView dieselIcon = (ImageView) itemView.findViewById(R.id.diesel_icon);
                    TextView dieselLabel = (TextView) itemView.findViewById(R.id.diesel_label);
                    dieselLabel.setAlpha(1);
                    dieselIcon.setAlpha(1f);
                    break;
                case "GPL":
                    TextView gplTv = (TextView) itemView.findViewById(R.id.gpl_price);
                    gplTv.setAlpha(1);
                    gplTv.setText(fuelInfo.getPrice());
                    ImageView gplIcon = (ImageView) itemView.findViewById(R.id.gpl_icon);
                    gplIcon.setAlpha(1f);
                    TextView gplLabel = (TextView) itemView.findViewById(R.id.gpl_label);
                    gplLabel.setAlpha(1);
                    break;
                case "MET":
                    TextView methaneTv = (TextView) itemView.findViewById(R.id.methane_price);
                    methaneTv.setAlpha(1);
                    methaneTv.setText(fuelInfo.getPrice());
                    ImageView methaneIcon = (ImageView) itemView.findViewById(R.id.methane_icon);
                    methaneIcon.setAlpha(1f);
                    TextView methaneLabel = (TextView) itemView.findViewById(R.id.methane_label);
                    methaneLabel.setAlpha(1);
                    break;
            }
        }

    }

    public static void setBrandIcon(ImageView brandIcon, ArrayList<AdsServiceRecord> brands) {
        // With no records the icon is left as it was.
        if (brands == null || brands.size() == 0)
            return;
        // Only the first record's description is used, and it must be non-null, since a switch on
        // a null String throws.
        switch (brands.get(0).getBrandDescription()) {
            case "ESSO":
                brandIcon.setBackgroundResource(R.drawable.esso);
                break;
            case "API":
                brandIcon.setBackgroundResource(R.drawable.api);
                break;
            case "SHELL":
                brandIcon.setBackgroundResource(R.drawable.shell);
                break;
            case "AGIP":
                brandIcon.setBackgroundResource(R.drawable.agip);
                break;
            case "ERG":
                brandIcon.setBackgroundResource(R.drawable.erg);

                break;
            case "Q8":
                brandIcon.setBackgroundResource(R.drawable.q8);

                break;
            default:
                // Resource id 0 removes any background left from an earlier brand.
                brandIcon.setBackgroundResource(0);
                Log.d("AdsInfoFragment", "BRAND ICON UNKNOWN");

                break;
        }
    }

    /**
     * Passes equal branches, so only direction and position decide.
     */
    public static boolean isAhead(Route.Direction direction, float itemKm, float currentKm) {
        // For example, an item at km 120 with a current km of 100 is ahead only for direction D.
        return isAheadOnBranch(direction, itemKm, currentKm, 1, 1);
    }

    /**
     * D matches when currentKm is below itemKm, and S when it is above, so the item lies ahead in
     * the direction of travel. For example, an item at km 200 and a current km of 150 match D.
     * Equal values match neither, and unequal item and current branches never match.
     */
    public static boolean isAheadOnBranch(Route.Direction direction, float itemKm, float currentKm, int itemBranch, int currentBranch) {
        // For S, an item at km 150 with a current km of 200 gives -50 and matches. The branch test
        // appears in both alternatives, so it gates the whole result.
        return (direction.equals(Route.Direction.D) && itemKm - currentKm > 0) && itemBranch == currentBranch || (direction.equals(Route.Direction.S) && itemKm - currentKm < 0) && itemBranch == currentBranch;
    }

}
