/*
 * Opens this link's store page. It reads the stored sublink, picks the Amazon, another-store or
 * Google Play form, and hands a market URI and a web URL to StoreLauncher.openStore.
 */
package com.mivorio.dev452380.app450189;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Googleplay_1614431704_a026c63f13 {

  public void runIntent(Context ctx) {
    Resources res = ctx.getApplicationContext().getResources();
    String sublink = res.getString(R.string.Googleplay_1614431704_a026c63f13_sublink);

    if (StoreLauncher.isAmazon()) {
      String idFromLink = StoreLauncher.resolveStoreId(sublink);

      // An empty id means the sublink did not resolve, so a toast is shown instead.
      if (idFromLink.length() > 0) {
        final String market = "amzn://apps/"+idFromLink;
        final String browser = "http://www.amazon.com/gp/mas/dl/"+idFromLink;

        StoreLauncher.openStore(ctx, market, browser);
      } else {
        Toast.makeText(ctx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
      }
    } else if (StoreLauncher.isOtherStore()) {
      String url = StoreLauncher.resolveUrl(ctx, sublink);

      // When no URL resolves, nothing opens and no toast is shown.
      if (url != null && !url.equals("")) {
        StoreLauncher.openStore(ctx, url, url);
      }
    } else {
      String browser;
      if (!sublink.startsWith("details?") && !sublink.startsWith("developer?")) {
        if (sublink.startsWith("dev?")) {
          browser = "https://play.google.com/store/apps/"+sublink;
        } else {
          browser = "http://play.google.com/store/"+sublink;
        }
      } else {
        browser = "http://play.google.com/store/apps/"+sublink;
      }

      StoreLauncher.openStore(ctx, "market://"+sublink, browser);
    }
  }

}
