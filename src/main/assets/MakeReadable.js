/*
 * Runs Readability (Readability.js, injected just before this file) on a copy of the page and
 * returns the article as a JSON string: {title, byline, content, uri: {host}}.
 * Returns the string "null" when the page holds no readable article.
 */
function makeReadableArticle() {
  try {
    var article = new Readability(document.cloneNode(true)).parse();
    if (!article || !article.content) {
      return "null";
    }
    return JSON.stringify({
      title: article.title || document.title || "",
      byline: article.byline || "",
      content: article.content,
      uri: { host: window.location.host || "" }
    });
  } catch (e) {
    callback.logJS("makeReadableArticle failed: " + e);
    return "null";
  }
}
