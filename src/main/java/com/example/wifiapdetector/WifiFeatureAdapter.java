/*
 * Binds a list of WifiFeature records to list rows, reusing each inflated row and caching its
 * child views in a ViewHolder stored as the row's tag. For each row, getView fills the texts from
 * format string resources and picks text and card colors from the raw risk level. It also gives
 * the row a new rounded background. getLocalizedRiskLevel and the color switch accept the same
 * Chinese or English values, so a row's label and colors agree, and any other value is shown as
 * safe.
 */
package com.example.wifiapdetector;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Locale;

public class WifiFeatureAdapter extends BaseAdapter {

    private final Context context;
    private final List<WifiFeature> dataList;
    private final LayoutInflater inflater;

    public WifiFeatureAdapter(Context context, List<WifiFeature> dataList) {
        this.context = context;
        this.dataList = dataList;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so the list asks for no item or view.
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ID is just the position, so it changes when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Rows are inflated without attaching, because the list view adds them itself. The lookups
        // run once per inflated row and are then read back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_wifi_feature, parent, false);
            holder = new ViewHolder();

            holder.itemRoot = convertView.findViewById(R.id.itemRoot);
            holder.tvSsid = convertView.findViewById(R.id.tvItemSsid);
            holder.tvBssid = convertView.findViewById(R.id.tvItemBssid);
            holder.tvRiskLevel = convertView.findViewById(R.id.tvItemRiskLevel);
            holder.tvRiskScore = convertView.findViewById(R.id.tvItemRiskScore);
            holder.tvEstimatedDistance = convertView.findViewById(R.id.tvItemEstimatedDistance);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        WifiFeature item = dataList.get(position);

        String ssid = item.getSsid();
        // A null, empty or whitespace-only SSID such as "  " is shown with the short
        // hidden-network label instead.
        if (ssid == null || ssid.trim().isEmpty()) {
            ssid = context.getString(R.string.hidden_ssid_short);
        }

        String riskLevel = getLocalizedRiskLevel(item.getRiskLevel());

        holder.tvSsid.setText(ssid);
        holder.tvBssid.setText(context.getString(R.string.item_bssid_format, item.getBssid()));
        holder.tvRiskLevel.setText(context.getString(R.string.item_risk_level_format, riskLevel));
        holder.tvRiskScore.setText(context.getString(R.string.item_risk_score_format, item.getRiskScore()));

        String distanceText;
        // Zero or negative distances count as unknown. For example, 3.456 is shown as "3.46 m",
        // with the decimal separator of the default locale.
        if (item.getEstimatedDistanceMeters() > 0) {
            distanceText = String.format(Locale.getDefault(), "%.2f m", item.getEstimatedDistanceMeters());
        } else {
            distanceText = context.getString(R.string.not_available);
        }

        holder.tvEstimatedDistance.setText(
                context.getString(R.string.item_estimated_distance_format, distanceText)
        );

        int riskTextColor;
        int cardColor;

        // Raw risk levels may be stored in either Chinese or English
        switch (item.getRiskLevel()) {
            case "高危":
            case "High Risk":
                riskTextColor = ContextCompat.getColor(context, R.color.risk_high);
                cardColor = ContextCompat.getColor(context, R.color.card_high);
                break;
            case "可疑":
            case "Suspicious":
                riskTextColor = ContextCompat.getColor(context, R.color.risk_suspicious);
                cardColor = ContextCompat.getColor(context, R.color.card_suspicious);
                break;
            default:
                riskTextColor = ContextCompat.getColor(context, R.color.risk_safe);
                cardColor = ContextCompat.getColor(context, R.color.card_safe);
                break;
        }

        holder.tvRiskLevel.setTextColor(riskTextColor);

        // A fresh drawable is set on every bind, so a reused row never keeps the previous item's
        // card color. On a 2.0-density screen, 22 dp becomes 44 px.
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dpToPx(22));
        background.setColor(cardColor);
        holder.itemRoot.setBackground(background);

        return convertView;
    }

    private String getLocalizedRiskLevel(String riskLevel) {
        // Comparing on the literal lets a null level fall through to the safe label without an
        // exception.
        if ("高危".equals(riskLevel) || "High Risk".equals(riskLevel)) {
            return context.getString(R.string.risk_level_high);
        } else if ("可疑".equals(riskLevel) || "Suspicious".equals(riskLevel)) {
            return context.getString(R.string.risk_level_suspicious);
        } else {
            return context.getString(R.string.risk_level_safe);
        }
    }

    private float dpToPx(int dp) {
        // Multiplies by the screen density without rounding, so the result can be a fractional
        // pixel count.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Holds one row's child views so rebinding a reused row skips findViewById.
     */
    static class ViewHolder {
        LinearLayout itemRoot;
        TextView tvSsid;
        TextView tvBssid;
        TextView tvRiskLevel;
        TextView tvRiskScore;
        TextView tvEstimatedDistance;
    }
}
