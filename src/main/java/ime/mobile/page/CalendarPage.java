/*
 * A mobile page that renders through the app template's CalendarPage.vm and keeps the base page's
 * data processing unchanged; clone builds a fresh instance and lets copy fill in the base state.
 */
package ime.mobile.page;

import ime.mobile.MobileApp;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;

public class CalendarPage extends MobilePage {

	public CalendarPage(){}
	
	public CalendarPage(MobileApp mobileApp, Element pageXml){
		super(mobileApp, pageXml);
		this.templatePath = mobileApp.getTemplateName() + "/CalendarPage.vm";
	}
	
	@Override
	public MobilePage clone() {
		CalendarPage newPage = new CalendarPage();
		copy(newPage);
		return newPage;
	}
	
	@Override
	public void dataProcess(HttpServletRequest request, HttpServletResponse response) throws Exception{
		super.dataProcess(request, response);
	}

}
