/*
 * Runs a search in the background. A YahooSearch web query for the term collects distinct blog
 * hosts under .tumblr.com, and a term with no spaces is also tried directly as a blog name. Each
 * candidate is then fetched through JTumblr and checked against bookmarks and post count, plus
 * keyword checks when the search.cloudfilter setting is on. Accepted blogs go to
 * MainActivity.addResult one at a time, up to the search.maxresults setting. doInBackground
 * returns any exception instead of throwing it, and onPostExecute clears the busy state and shows
 * a network or generic error.
 */
package com.galreza.stumblr.tasks;

import android.util.Log;

import com.astrientlabs.android.util.StringCounter;
import com.astrientlabs.jtumblr.Blog;
import com.astrientlabs.jtumblr.JTumblr;
import com.brilliancemobility.couture.R;
import com.brilliancemobility.search.BOSSResponse;
import com.brilliancemobility.search.Query;
import com.brilliancemobility.search.SearchResult;
import com.brilliancemobility.search.SearchResults;
import com.brilliancemobility.search.TumblrWebQuery;
import com.brilliancemobility.search.YahooSearch;
import com.galreza.stumblr.mobile.MainActivity;
import com.galreza.stumblr.mobile.db.BookmarkRecord;
import com.galreza.stumblr.mobile.db.SimpleDAO;
import com.galreza.stumblr.net.MobileBlog;
import com.galreza.stumblr.net.Session;
import com.galreza.stumblr.util.AnalyticsUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SearchTask extends TodayTask {

    /**
     * doInBackground trims this value and may append .tumblr.com to it, and the rewritten value is
     * the one later sent to analytics.
     */
    private String term;

    public SearchTask(MainActivity main, String term) {
        super(main);
        this.term = term;
    }

    @Override
    protected Exception doInBackground(Void... args) {
        // Stays null on success; an exception escaping the outer try becomes the task result so
        // the UI thread can report it.
        Exception result = null;
        try {
            // Defaults to true, so the query filter and all three keyword checks below apply
            // unless the user turns search.cloudfilter off.
            boolean filter = Session.getSettings(main).getBoolean("search.cloudfilter", true);


            YahooSearch search = new YahooSearch();
            List<String> seedBlogs = new ArrayList<String>();

            Query query = new TumblrWebQuery(term);
            query.setFilter(filter);
            // Asks for up to 50 web results; the seed list can come out shorter once duplicate and
            // non-blog hosts are dropped.
            query.setCount(50);

            BOSSResponse resp = search.execute(query).getBossresponse();
            // Any other response code leaves seedBlogs empty, so only the direct-match candidate
            // below can produce results.
            if (resp.getResponsecode() == 200) {
                SearchResults results = resp.getSearchResults();
                if (results != null) {
                    SearchResult[] bossResults = results.getResults();
                    if (bossResults != null) {
                        for (SearchResult res : bossResults) {
                            String url = res.getUrl();
                            // A URL that mentions .tumblr.com only outside its host passes this
                            // substring test but fails the host check below.
                            if (url.indexOf(".tumblr.com") > -1) {

                                // A malformed URL throws MalformedURLException, an IOException,
                                // which leaves through the outer catch and ends the whole search
                                // as a network error.
                                URL u = new URL(url);

                                if (u.getHost().endsWith(".tumblr.com") && !u.getHost().equalsIgnoreCase("www.tumblr.com")) {
                                    // Keeps hosts unique in first-seen order, so a blog with many
                                    // matching posts is fetched only once.
                                    if (!seedBlogs.contains(u.getHost())) {
                                        seedBlogs.add(u.getHost());
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Parsed before any blog is fetched; a non-numeric setting throws
            // NumberFormatException and fails the search with the generic error.
            int maxresults = Integer.parseInt(Session.getSettings(main).getString("search.maxresults", "30"));

            //try direct match
            if (term.trim().indexOf(' ') == -1) {
                // Only a term with no space after trimming is treated as a blog name: "cats "
                // becomes cats.tumblr.com and goes first, while "cute cats" gets no direct
                // candidate.
                try {
                    term = term.trim();
                    if (!term.endsWith(".tumblr.com")) {
                        term = term + ".tumblr.com";
                    }
                    // If the web search already found this host it keeps its place; otherwise
                    // inserting at index 0 makes it the first blog checked.
                    if (!seedBlogs.contains(term)) {
                        seedBlogs.add(0, term);
                    }
                } catch (Exception ex) {
                }
            }

            // Counts only blogs handed to the activity; skipped or failing blogs do not count
            // toward maxresults.
            int count = 0;

            // Built fresh on every run and matched against the lowercased host name of each
            // candidate.
            StringCounter domainCounter = new StringCounter();
            domainCounter.add("naked", 0, false);
            domainCounter.add("sexy", 0, false);
            domainCounter.add("boobs", 0, false);
            domainCounter.add("fuck", 0, false);
            domainCounter.add("shit", 0, false);
            domainCounter.add("tits", 0, false);
            domainCounter.add("pussy", 0, true);
            domainCounter.add("gay", 0, true);
            domainCounter.add("cum", 0, false);
            domainCounter.add("anus", 0, false);
            domainCounter.add("dick", 0, false);
            domainCounter.add("hotwives", 0, false);
            domainCounter.add("penis", 0, false);
            domainCounter.add("breasts", 0, false);
            domainCounter.add("in-car", 0, false);
            domainCounter.add("women.tumblr.com", 0, false);
            domainCounter.add("girls.tumblr.com", 0, false);
            domainCounter.add("softgirls.tumblr.com", 0, false);
            domainCounter.add("girlsongirls.tumblr.com", 0, false);
            domainCounter.add("women.tumblr.com", 0, false);
            domainCounter.add("women.tumblr.com", 0, false);
            domainCounter.add("women.tumblr.com", 0, false);
            domainCounter.add("women.tumblr.com", 0, false);
            domainCounter.add("women.tumblr.com", 0, false);
            domainCounter.add("women.tumblr.com", 0, false);
            domainCounter.add("nsfw", 0, false);
            domainCounter.add("milf", 0, false);
            domainCounter.add("strapon", 0, false);
            domainCounter.add("shemale", 0, false);
            domainCounter.add("tranny", 0, false);
            domainCounter.add("mature", 0, false);
            domainCounter.add("adult", 0, false);
            domainCounter.add("bdsm", 0, false);
            domainCounter.add("femdom", 0, false);

            // Matched against the lowercased blog title, which is only known after the blog has
            // been fetched.
            StringCounter titleCounter = new StringCounter();

            titleCounter.add("naked", 0, false);
            titleCounter.add("sexy", 0, false);
            titleCounter.add("boobs", 0, false);
            titleCounter.add("fuck", 0, false);
            titleCounter.add("shit", 0, false);
            titleCounter.add("ass", 0, false);
            titleCounter.add("tits", 0, false);
            titleCounter.add("pussy", 0, true);
            titleCounter.add("gay", 0, true);
            titleCounter.add("naked", 0, true);
            titleCounter.add("cum", 0, false);
            titleCounter.add("semen", 0, false);
            titleCounter.add("anus", 0, false);
            titleCounter.add("dick", 0, false);
            titleCounter.add("weed", 0, true);
            titleCounter.add("drugs", 0, false);
            titleCounter.add("public", 0, false);
            titleCounter.add("breasts", 0, false);
            titleCounter.add("nsfw", 0, false);
            titleCounter.add("milf", 0, false);
            titleCounter.add("strapon", 0, false);
            titleCounter.add("shemale", 0, false);
            titleCounter.add("tranny", 0, false);
            titleCounter.add("mature", 0, false);
            titleCounter.add("adult", 0, false);
            titleCounter.add("bdsm", 0, false);
            titleCounter.add("femdom", 0, false);
            titleCounter.add("penis", 0, false);
            titleCounter.add("sex", 0, false);

            // Matched against the lowercased blog description, the last of the three checks.
            StringCounter descriptionCounter = new StringCounter();

            descriptionCounter.add("naked", 0, false);
            descriptionCounter.add("sexy", 0, false);
            descriptionCounter.add("boobs", 0, false);
            descriptionCounter.add("hotwives", 0, false);
            descriptionCounter.add("fuck", 0, false);
            descriptionCounter.add("shit", 0, false);
            descriptionCounter.add("tits", 0, false);
            descriptionCounter.add("pussy", 0, true);
            descriptionCounter.add("gay", 0, true);
            descriptionCounter.add("naked", 0, true);
            descriptionCounter.add("cum", 0, false);
            descriptionCounter.add("semen", 0, false);
            descriptionCounter.add("anus", 0, false);
            descriptionCounter.add("dick", 0, false);
            descriptionCounter.add("weed", 0, true);
            descriptionCounter.add("drugs", 0, false);
            descriptionCounter.add("breasts", 0, false);
            descriptionCounter.add("pubic", 0, false);
            descriptionCounter.add("nsfw", 0, false);
            descriptionCounter.add("milf", 0, false);
            descriptionCounter.add("strapon", 0, false);
            descriptionCounter.add("shemale", 0, false);
            descriptionCounter.add("tranny", 0, false);
            descriptionCounter.add("mature", 0, false);
            descriptionCounter.add("adult", 0, false);
            descriptionCounter.add("bdsm", 0, false);
            descriptionCounter.add("femdom", 0, false);
            descriptionCounter.add("penis", 0, false);
            descriptionCounter.add("penis", 0, false);

            SimpleDAO<BookmarkRecord> bookmarks = BookmarkRecord.getDao(main);

            for (String b : seedBlogs) {
                // A blog that is already bookmarked is left out of the results; a bookmark marked
                // deleted does not hide it.
                BookmarkRecord bookmark = bookmarks.lookup("name", b);
                if (bookmark != null && !bookmark.isDeleted()) {
                    continue;
                }

                // Each blog has its own try, so a failed fetch or check drops only that blog and
                // the loop moves on.
                try {

                    if (filter) {
                        // Each counter is reused for every seed blog, so resetRegisters is called
                        // before each inspect.
                        domainCounter.resetRegisters();
                        // This host-name check runs before the JTumblr fetch, so a rejected name
                        // costs no network call.
                        if (domainCounter.inspect(b.toLowerCase(), true).getOverage() > 0) {
                            continue;
                        }
                    }

                    // One network fetch per candidate, made on this background thread one blog at
                    // a time.
                    Blog blog = JTumblr.instance.getBlog(b);

                    // Blogs with three or fewer posts are dropped: a blog with 3 posts is skipped
                    // and one with 4 is kept.
                    if (blog.getPosts() <= 3) {
                        continue;
                    }

                    if (filter) {
                        domainCounter.resetRegisters();
                        if (domainCounter.inspect(b.toLowerCase(), true).getOverage() != 0) {
                            continue;
                        }

                        titleCounter.resetRegisters();
                        // If the title or description were null, the call would throw and the
                        // catch below would drop the blog.
                        if (titleCounter.inspect(blog.getTitle().toLowerCase(), false).getOverage() != 0) {
                            continue;
                        }

                        descriptionCounter.resetRegisters();
                        if (descriptionCounter.inspect(blog.getDescription().toLowerCase(), true).getOverage() != 0) {
                            continue;
                        }
                    }

                    // Results reach the activity one by one while the loop is still running, not
                    // as a batch at the end.
                    this.main.addResult(this, new MobileBlog(blog));
                    count++;

                    // The check comes after the increment, so with the default of 30 the loop
                    // stops after the 30th accepted blog.
                    if (count >= maxresults) {
                        break;
                    }

                } catch (Exception blogex) {
                    // Logged with the message findblogs; the search continues with the next
                    // candidate.
                    Log.e(getClass().getName(), "findblogs", blogex);
                }
            }

            // Reached only when the loop finished without an outer exception; the label is the
            // possibly rewritten term.
            AnalyticsUtils.getInstance(this.main).trackEvent("Search", "Search", this.term, 1L);

        } catch (Exception ex) {
            // This includes an IOException from the YahooSearch call, which onPostExecute reports
            // as a network error.
            result = ex;
        }
        return result;
    }

    @Override
    protected void onPreExecute() {
        // Marks the activity busy before doInBackground starts; onPostExecute clears it on both
        // success and failure.
        this.main.setBackgroundActivity(true);
    }

    @Override
    protected void onPostExecute(Exception result) {
        this.main.setBackgroundActivity(false);
        // No message is shown on success, even when no blog was accepted.
        if (result != null) {
            Log.e(getClass().getName(), result.getMessage(), result);

            if (result instanceof IOException) {
                this.main.showMessage(R.string.error_network);
            } else {
                this.main.showMessage(R.string.error_unknown);
            }
        }
    }
}
