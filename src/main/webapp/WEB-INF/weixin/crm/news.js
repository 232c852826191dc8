({MsgType: "news", Articles: [
	{Title: "本周新闻", Description: "客户管理的新功能", PicUrl: "images/news.png", Url: "news.html?id=1"},
	{Title: "公司网站", PicUrl: "http://www.example.com/logo.png", Url: "https://www.example.com/"}
]})
