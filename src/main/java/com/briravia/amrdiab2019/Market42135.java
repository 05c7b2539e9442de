package com.briravia.amrdiab2019;

import android.content.Context;
import android.widget.Toast;

public class Market42135{
public void runIntent(Context con){
            String linkUrl = con.getApplicationContext().getResources().getString(R.string.Market42135_sublink);
            if (StoreLauncher.isAmazonDevice()) {
                String appId = StoreLauncher.resolveAmazonId(linkUrl);

                // An empty resolved id opens nothing and shows the unable_to_open_market_link
                // toast instead.
                if (appId.length() > 0) {
                    StoreLauncher.openMarketLink(con, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
                } else {
                    Toast.makeText(con, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
                }
            } else if (StoreLauncher.hasLocalMarket()) {
                String marketUrl = StoreLauncher.resolveLocalMarketUrl(con, linkUrl);

                // A null or empty URL from the local resolver opens nothing and, unlike the Amazon
                // branch, shows no toast.
                if (marketUrl != null && !marketUrl.equals("")) {
                    StoreLauncher.openMarketLink(con, marketUrl, marketUrl);
                }
            } else {
                // Web fallback: details/developer links live under the store's apps path
                String siteLink = linkUrl.startsWith("details?") || (linkUrl.startsWith("developer?")) ? "http://play.google.com/store/apps/" + linkUrl : "http://play.google.com/store/" + linkUrl;
                StoreLauncher.openMarketLink(con, "market://" + linkUrl, siteLink);
        }
    }
}
