/*
 * Helpers for the Facebook post page: the page and ReaderActivity call them to show or hide a
 * section and to put base64-encoded HTML into one.
 */
function setHidden(id) {
    document.getElementById(id).style.display = 'none';
}

function setVisible(id) {
    document.getElementById(id).style.display = 'block';
}

function decode64(text) {
    return atob(text);
}

function utf8_decode(text) {
    return decodeURIComponent(escape(text));
}

function addToContentInContainer(id, html) {
    document.getElementById(id).innerHTML += html;
}

function replaceContentInContainer(id, html) {
    document.getElementById(id).innerHTML = html;
}
