/* Stand-in for the two image search servers the channel icon search asks (Google Custom Search and
 * Bing's image search), which can't be had here. It listens on 127.0.0.1 and answers both request
 * forms from a folder of placeholder images: an image is a result when a word of its file name is a
 * word of the query ("sky" finds sky_news.png and sky_sport.png). The results link to the images,
 * which it serves too. The system property com.draviria.apple1.search.address points the app's
 * search at it (see SearchManager.endpoint). Run by itself: java search.ImageSearchServer [port]. */
package search;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ImageSearchServer extends NanoHTTPD {

    private final File folder;

    public ImageSearchServer(int port, File folder) {
        super("127.0.0.1", port);
        this.folder = folder;
    }

    /** The placeholder images beside this class (stubs/search/images). */
    public static File defaultFolder() {
        try {
            return new File(ImageSearchServer.class.getResource("images").toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value to give com.draviria.apple1.search.address, once started. */
    public String getAddress() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        Map<String, List<String>> parameters = session.getParameters();
        String base = "http://" + session.getHeaders().get("host") + "/images/";
        if (uri.startsWith("/images/")) {
            return image(uri.substring("/images/".length()));
        } else if (uri.equals("/customsearch/v1") && parameters.containsKey("q")) {
            // Google's form: {"items":[{"link":...}]}, no "items" when nothing matches
            StringBuilder json = new StringBuilder("{\"kind\":\"customsearch#search\"");
            // Only q is read, and every match comes back at once, where Google Custom Search needs
            // key and cx and returns at most ten items per page.
            List<String> names = match(parameters.get("q").get(0));
            if (!names.isEmpty()) {
                json.append(",\"items\":[");
                for (int i = 0; i < names.size(); i++) {
                    // mime is always image/png, whatever the file, and image() serves every file
                    // with that type too.
                    json.append(i > 0 ? "," : "").append("{\"link\":\"").append(base).append(names.get(i))
                            .append("\",\"mime\":\"image/png\"}");
                }
                json.append("]");
            }
            return newFixedLengthResponse(Response.Status.OK, "application/json", json.append("}").toString());
        } else if (uri.equals("/Bing/Search/v1/Image") && parameters.containsKey("Query")) {
            // Bing's form: {"d":{"results":[{"MediaUrl":...,"Thumbnail":{"MediaUrl":...}}]}}
            StringBuilder json = new StringBuilder("{\"d\":{\"results\":[");
            // No account key is checked, and every match comes back in one page.
            List<String> names = match(parameters.get("Query").get(0));
            for (int i = 0; i < names.size(); i++) {
                String link = base + names.get(i);
                json.append(i > 0 ? "," : "").append("{\"MediaUrl\":\"").append(link)
                        .append("\",\"Thumbnail\":{\"MediaUrl\":\"").append(link).append("\"}}");
            }
            return newFixedLengthResponse(Response.Status.OK, "application/json", json.append("]}}").toString());
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
    }

    private List<String> match(String query) {
        List<String> words = Arrays.asList(query.toLowerCase(Locale.ROOT).split("[^a-z0-9]+"));
        List<String> names = new ArrayList<>();
        String[] files = folder.list();
        if (files != null) {
            Arrays.sort(files);
            for (String file : files) {
                String stem = file.toLowerCase(Locale.ROOT).replaceFirst("\\.[^.]*$", "");
                for (String word : stem.split("[^a-z0-9]+")) {
                    if (!word.isEmpty() && words.contains(word)) {
                        names.add(file);
                        break;
                    }
                }
            }
        }
        return names;
    }

    private Response image(String name) {
        File file = new File(folder, name);
        if (name.contains("/") || !file.isFile()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "no image " + name);
        }
        try {
            return newFixedLengthResponse(Response.Status.OK, "image/png", new FileInputStream(file), file.length());
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }

    public static void main(String[] args) throws IOException {
        ImageSearchServer server = new ImageSearchServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, defaultFolder());
        server.start(SOCKET_READ_TIMEOUT, false);
        System.out.println("-Dcom.draviria.apple1.search.address=" + server.getAddress());
    }
}
