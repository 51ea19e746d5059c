// Stand-in for the app's content server: the data it serves.
package fensazo.server;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's content server: the catalogue it serves (categories, magazines, issues,
 * articles, cities, promos and the about and terms pages), read from stub-data.json next to this
 * class. Text may hold "{base}", the server's base URL, put in when answering.
 */
final class StubData {

    static final class Category {
        int id;
        String name;
        String tag;
        int sort;
    }

    static final class Magazine {
        int id;
        String name;
        String description;
        Map<String, String> descriptions;
        List<String> categories;
        int periodicity;
    }

    static final class Issue {
        int id;
        int magazineId;
        String number;
        String date;
        String description;
        Map<String, String> descriptions;
        int free;
        Integer amount;
        int views;
        /** Page count of the issue. */
        int pages;
        List<Integer> tocPages;
    }

    static final class Article {
        int id;
        int issueId;
        String title;
        String description;
        String content;
        int free;
        int readTime;
        /** 0-based page numbers of the issue the article covers. */
        int[] pages;
        int views;
        int editorsChoice;
    }

    static final class City {
        Integer cityId;
        Integer countryId;
        String countryCode;
        String city;
        String region;
        String country;
    }

    static final class Promo {
        String place;
        String type;
        int id;
        String bannerDescription;
        String url;
    }

    String about;
    Map<String, String> terms;
    List<Category> categories = new ArrayList<>();
    List<Magazine> magazines = new ArrayList<>();
    List<Issue> issues = new ArrayList<>();
    List<Article> articles = new ArrayList<>();
    List<City> cities = new ArrayList<>();
    List<Promo> promos = new ArrayList<>();

    static StubData load() {
        final Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
        try (InputStream in = StubServer.class.getResourceAsStream("stub-data.json")) {
            if (in == null) {
                throw new IllegalStateException("stub-data.json is not on the class path");
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return gson.fromJson(reader, StubData.class);
            }
        } catch (IOException e) {
            throw new IllegalStateException("stub-data.json cannot be read", e);
        }
    }

    Category category(int id) {
        for (Category category : categories) {
            if (category.id == id) {
                return category;
            }
        }
        return null;
    }

    Magazine magazine(int id) {
        for (Magazine magazine : magazines) {
            if (magazine.id == id) {
                return magazine;
            }
        }
        return null;
    }

    Issue issue(int id) {
        for (Issue issue : issues) {
            if (issue.id == id) {
                return issue;
            }
        }
        return null;
    }

    Article article(int id) {
        for (Article article : articles) {
            if (article.id == id) {
                return article;
            }
        }
        return null;
    }

    City city(int id) {
        for (City city : cities) {
            if (city.cityId != null && city.cityId == id) {
                return city;
            }
        }
        return null;
    }

    List<Article> articlesOf(int issueId) {
        final List<Article> found = new ArrayList<>();
        for (Article article : articles) {
            if (article.issueId == issueId) {
                found.add(article);
            }
        }
        found.sort((first, second) -> first.pages[0] - second.pages[0]);
        return found;
    }

    /**
     * The newest issue of the magazine, null when it has none.
     */
    Issue latestIssue(int magazineId) {
        Issue latest = null;
        for (Issue issue : issues) {
            if (issue.magazineId == magazineId && (latest == null || issue.date.compareTo(latest.date) > 0)) {
                latest = issue;
            }
        }
        return latest;
    }

    boolean inCategory(Issue issue, int categoryId) {
        final Magazine magazine = magazine(issue.magazineId);
        return magazine != null && magazine.categories != null
                && magazine.categories.contains(Integer.toString(categoryId));
    }

    /**
     * Whether anyone may read the article: it or its issue is free.
     */
    boolean isFree(Article article) {
        final Issue issue = issue(article.issueId);
        return article.free == 1 || (issue != null && issue.free == 1);
    }
}
