package ru.fensazo.android.api.object;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Answer of issue.download, the pages of an issue: {"issue":IssueObject,"magazine":MagazineObject,
 * "content":{"pdf":[ImageObject, ...],"images":[ImageObject, ...],"thumbs":[ImageObject, ...]},
 * "toc_pages":[2,3]}. The three page lists run in parallel, one entry per page: the PDF page, the
 * full-size picture (its width and height give the page's aspect) and the thumbnail. toc_pages
 * are the page numbers that show the table of contents. DownloadManager keeps this object as JSON
 * in its issues table.
 */
public class IssueResponseEx extends FensazoResponse {
    public IssueObject issue;
    public MagazineObject magazine;
    public Content content;
    @SerializedName("toc_pages")
    public Set<Integer> tocPages = new HashSet<>();

    public static class Content {
        public List<ImageObject> pdf = new ArrayList<>();
        public List<ImageObject> images = new ArrayList<>();
        public List<ImageObject> thumbs = new ArrayList<>();
        /**
         * The server's PDF list as last fetched, kept when cached pages replace entries of pdf.
         */
        @SerializedName("actual_pdf")
        public List<ImageObject> actualPdf;
    }

    public List<ImageObject> getImages(boolean pdf) {
        return pdf ? content.pdf : content.images;
    }

    public List<ImageObject> getThumbs() {
        return content.thumbs;
    }

    /**
     * The pages from firstPage to lastPage, both included.
     */
    public Content getPartOfContent(int firstPage, int lastPage) {
        final Content part = new Content();
        part.pdf = new ArrayList<>(content.pdf.subList(firstPage, lastPage + 1));
        part.images = new ArrayList<>(content.images.subList(firstPage, lastPage + 1));
        part.thumbs = new ArrayList<>(content.thumbs.subList(firstPage, lastPage + 1));
        return part;
    }
}
