// 进入场景时提示，之后按名称查询
var reply;
if (message.Content == "") {
	reply = "请输入客户名称，回复 0 返回。";
} else {
	reply = {MsgType: "text", Content: session.getDomainName() + " 查询客户：" + message.Content};
}
reply;
