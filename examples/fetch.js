function fetch(request)
{
    var result = <fetched/>;
    for each (var url in request.url)
    {
        var x = new XMLHttpRequest();
        x.open("GET", url);
        x.send();
        result.appendChild(<page url={url} status={x.status}>
            <simplehttp>{simplehttp.getContentAsString(url)}</simplehttp>
            <xmlhttp>{x.responseText}</xmlhttp>
        </page>);
    }
    return result;
}
