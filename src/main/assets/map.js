<script type="text/javascript">
var selectedElement = null;
function onInit() {
    var rect = document.getElementsByTagName('svg')[0].getBoundingClientRect();
    SollaLia.onInit(String(rect.left + window.pageXOffset), String(rect.top + window.pageYOffset));
}
function highlight(element) {
    if (selectedElement != null) {
        selectedElement.style.fill = '';
        selectedElement.style.filter = '';
    }
    selectedElement = element;
    if (element != null) {
        element.style.fill = '#FF8C00';
        element.style.filter = 'drop-shadow(0 0 3px #FF8C00)';
    }
}
function mapClick(evt) {
    highlight(evt.currentTarget);
    SollaLia.onMapClick(evt.currentTarget.id);
}
function signMapClick(evt) {
    mapClick(evt);
}
function selectedStore(id) {
    highlight(document.getElementById(id));
}
function selectedSign(id) {
    highlight(document.getElementById('img-' + id) || document.getElementById(id));
}
</script>
