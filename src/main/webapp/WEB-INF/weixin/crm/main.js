// 问候时答属性 greeting，其余不答（用默认消息）
var reply;
if (message.Content == "你好") {
	reply = scenario.getProperty("greeting");
}
reply;
