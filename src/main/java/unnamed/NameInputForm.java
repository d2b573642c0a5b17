/*
 * Collects the hero name in one text field capped at 12 characters, prefilled from Config.heroName
 * unless that equals the literal tested in the constructor. On OK, a rejected name brings up a
 * three-second alert and the form stays as it is. An accepted name is stored in Config,
 * Config.namingHero is cleared, the form is emptied and manager.start() is called.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class NameInputForm extends Form implements CommandListener {
	
	private TextField nameField;
	private Command okCommand = new Command("确定", Command.OK, 1);
	private GameManager manager;
	
	public NameInputForm(GameManager manager, String title) {
		super(title);
		this.manager = manager;
		nameField = new TextField("长度为2-12的中、英字符，不能含有' \\ '符号",
				Config.heroName.equals("无") ? null : Config.heroName, 12, TextField.ANY);
		append(nameField);
		addCommand(okCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable d) {
		if (command == okCommand){
			String tip;
			if ((tip = validateName()) != null) {
				Alert alert = new Alert("");
				alert.setTimeout(3000);
				alert.setTitle("名字输入失败！");
				alert.setString(tip);
				manager.getDisplay().setCurrent(alert);
				return;
			}
			Config.heroName = nameField.getString();
			Config.namingHero = false;
			deleteAll();
			this.removeCommand(okCommand);
			manager.start();
		}
	}

	/**
	 * Returns the message for the first check that fails, or null when the name is 2 to 12
	 * characters long and contains no backslash.
	 */
	private String validateName() {
		String name;
		int nameLength;
		
		if ((nameLength = (name = nameField.getString()).length()) == 0 ||
				nameField.getString() == null) {
			return "名字不能为空！";
		}
		else if (nameLength < 2 || nameLength > 12) {
			return "名字应为2-12个英文字符长度！";
		}
		else if (name.indexOf("\\") != -1) {
			return "不能含有' \\ '字符！";
		}
		else {
			return null;
		}
	}

}
