/* Stand-in for the platform's SOA client: new AjaxSOA(url, service, method, params).call(args, ok, fail)
   posts params with args added and calls ok(result) or fail(message). */
function AjaxSOA(url, service, method, params) {
	this.call = function (args, ok, fail) {
		var p = {}, k;
		for (k in params) p[k] = params[k];
		for (k in (args || {})) p[k] = args[k];
		var xhr = new XMLHttpRequest();
		xhr.open("POST", url, true);
		xhr.setRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		xhr.onreadystatechange = function () {
			if (xhr.readyState != 4) return;
			var answer;
			try { answer = JSON.parse(xhr.responseText); } catch (e) { answer = {error: xhr.responseText}; }
			if (answer.error != null) { if (fail) fail(answer.error); else alert(answer.error); }
			else if (ok) ok(answer.result);
		};
		xhr.send("service=" + encodeURIComponent(service) + "&method=" + encodeURIComponent(method)
			+ "&params=" + encodeURIComponent(JSON.stringify(p)));
	};
}
