/*
 * Builds the text-entry forms for account registration, nickname change and guild naming, and
 * turns each confirmed form into a packet or a register call. Each show method replaces
 * game.okCommand and game.backCommand and then switches the display to its form. commandAction
 * tells the forms apart by identity and compares against the current game commands, so only the
 * form shown most recently reacts. Submitted values go into the saved fields and prefill the
 * matching field the next time a form is built.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class RegistrationForms implements CommandListener, ItemStateListener {
	private GameView game = null;
	private Form accountForm;
	private Form nicknameForm;
	private Form guildForm;
	/**
	 * nicknameField is shared: the nickname form, the guild form and a registration form with
	 * nicknames all replace it, so it always belongs to the form built last.
	 */
	TextField accountField;
	TextField nicknameField;
	TextField passwordField;
	TextField confirmField;
	private TextField referralField;
	private String savedAccount = "";
	private String savedPassword = "";
	private String savedNickname = "";
	private String savedGuildName = "";
	/**
	 * Set by showNicknameForm and later sent in the rename request unless nickname registration is
	 * on.
	 */
	private short serverCode;
	
	public RegistrationForms(GameView context) {
		game = context;
	}
	
	/**
	 * A non-empty default_account takes priority over the saved account. The commands use MIDP
	 * type 4 (OK) and type 8 (ITEM). The nickname field is created and checked only when
	 * game.registerWithNickname is set.
	 */
	public final void showRegistration(boolean allow_back, String default_account) {
		accountForm = new Form("身份登记卡");
		game.okCommand = new Command("提交", 4, 0);
		game.backCommand = new Command("返回", 8, 1);
		this.accountField = new TextField("帐号:", default_account.length() > 0 ? default_account : this.savedAccount, 13, 0);
		this.passwordField = new TextField("密码(6-16位):", this.savedPassword, 16, 0);
		this.confirmField = new TextField("确认密码:", this.savedPassword, 16, 0);
		// Constraint 2 is TextField.NUMERIC, so the referral code accepts only digits, up to 12 of
		// them.
		this.referralField = new TextField("推荐码(非必填):", "", 12, 2);
		if (game.registerWithNickname)
			nicknameField = new TextField("角色昵称:", savedNickname, 8, 0);
		accountForm.append(accountField);
		accountForm.append("注意:帐号应为1-13位字母或数字,密码应为6-16位字母或数字" + (game.registerWithNickname ? ",角色昵称长度要求3-8位" : "") + ".建议使用手机号或QQ号等便于记忆的数字.");
		
		accountForm.append(passwordField);
		accountForm.append(confirmField);
		if (game.registerWithNickname)
			accountForm.append(nicknameField);
		accountForm.append(referralField);
		accountForm.addCommand(game.okCommand);
		// Without allow_back the form has no way back and can only be submitted.
		if (allow_back)
			accountForm.addCommand(game.backCommand);
		accountForm.setCommandListener(this);
		accountForm.setItemStateListener(this);
		
		Display.getDisplay(game.midlet).setCurrent(accountForm);
	}
	
	public final void showNicknameForm(short server_code) {
		serverCode = server_code;
		game.frameScreen.kind = 35;
		nicknameForm = new Form("输入新昵称");
		game.okCommand = new Command("确定", 4, 0);
		game.backCommand = new Command("取消", 8, 1);
		nicknameField = new TextField("角色昵称:", savedNickname, 8, 0);
		nicknameForm.append(nicknameField);
		nicknameForm.append("注意:角色昵称长度要求3-8位.");
		nicknameForm.addCommand(game.okCommand);
		nicknameForm.addCommand(game.backCommand);
		nicknameForm.setCommandListener(this);
		Display.getDisplay(game.midlet).setCurrent(nicknameForm);
	}
	
	public final void showGuildForm() {
		// Both the title and the flag byte sent on submit come from chosenFlag, so its value at
		// submit time decides which request is made.
		guildForm = new Form(game.player.chosenFlag ? "帮派创建令" : "帮派改名");
		nicknameField = new TextField("帮派名称:", savedGuildName, 6, 0);
		game.okCommand = new Command("确定", 4, 0);
		game.backCommand = new Command("取消", 8, 1);
		this.guildForm.append(nicknameField);
		guildForm.append("帮派名称长度要求3-6位.");
		this.guildForm.addCommand(game.okCommand);
		this.guildForm.addCommand(game.backCommand);
		this.guildForm.setCommandListener(this);
		Display.getDisplay(game.midlet).setCurrent(guildForm);
	}
	
	/**
	 * Branches are chosen by the form that raised the command; commands from any other displayable
	 * are ignored.
	 */
	public final void commandAction(Command cmd, Displayable d) {
		if (d == guildForm) {
			if (cmd == game.okCommand) {
				String name_guild = nicknameField.getString().trim();
				// Length is checked after trimming, so surrounding spaces do not count toward the
				// 3 to 6 limit.
				if ((name_guild.length() > 6) || (name_guild.length() < 3)) {
					game.showMessage("帮派名称长度要求3-6位.");
					return;
				}
				
				try {
					ByteArrayOutputStream bt = new ByteArrayOutputStream();
					DataOutputStream stream = new DataOutputStream(bt);
					stream.writeShort(3701);
					// Request 3701 carries 1 when chosenFlag is set and 0 otherwise, then the
					// guild id and the trimmed name.
					stream.writeByte(game.player.chosenFlag ? 1 : 0);
					stream.writeInt(game.player.guildId);
					stream.writeUTF(nicknameField.getString().trim());
					
					this.savedGuildName = nicknameField.getString().trim();
					PacketSender.send(bt.toByteArray());
					stream.close();
				} catch (Exception e) {
				}
				// Waiting is set even when building or sending the packet failed, because those
				// errors are swallowed.
				game.frameScreen.setWaiting(true);
				Display.getDisplay(game.midlet).setCurrent(game);
			} else if (cmd == game.backCommand) {
				game.frameScreen.dismiss();
				Display.getDisplay(game.midlet).setCurrent(game);
			}
		} else if (d == nicknameForm) {
			if (cmd == game.okCommand) {
				if (!GameView.isValidNickname(nicknameField.getString())) {
					game.showMessage("角色昵称长度要求3-8位.");
					return;
				}
				if (nicknameField.getString().trim().equals(game.player.name)) {
					game.showMessage("请输入与当前昵称不同的新昵称.");
					return;
				}
				
				// With nickname registration on, code 0 is sent instead of the stored code. A
				// stored code of -1 dismisses the frame without sending any request.
				short server_code = game.registerWithNickname ? 0 : serverCode;
				if (server_code == -1) {
					game.frameScreen.dismiss();
				} else {
					game.frameScreen.setWaiting(true);
					try {
						ByteArrayOutputStream bt = new ByteArrayOutputStream();
						DataOutputStream stream = new DataOutputStream(bt);
						// Request 6708 sends the server code, the current name and the new name,
						// in that order.
						stream.writeShort(6708);
						stream.writeShort(server_code);
						stream.writeUTF(game.player.name);
						stream.writeUTF(nicknameField.getString().trim());
						
						this.savedNickname = nicknameField.getString().trim();
						
						PacketSender.send(bt.toByteArray());
						stream.close();
					} catch (Exception e1) {
					}
				}
				Display.getDisplay(game.midlet).setCurrent(game);
			}
			if (cmd == game.backCommand) {
				game.frameScreen.dismiss();
				Display.getDisplay(game.midlet).setCurrent(game);
			}
		} else if (d == accountForm) {
			if (cmd == game.okCommand) {
				// Checks run in order and stop at the first failure, showing a message and leaving
				// the form on screen for correction.
				if (!GameView.isValidName(this.accountField.getString(), 1, 13)) {
					game.showMessage("帐号应为1-13位.");
					return;
				}
				if (game.registerWithNickname) {
					if (!GameView.isValidNickname(nicknameField.getString())) {
						game.showMessage("角色昵称长度要求3-8位.");
						return;
					}
				}
				// Both passwords are trimmed before comparison, so surrounding spaces cannot cause
				// a mismatch.
				if (!this.passwordField.getString().trim().equals(this.confirmField.getString().trim())) {
					game.showMessage("两次输入密码不同.");
					return;
				}
				if (!GameView.isValidPassword(this.passwordField.getString().trim(), 6, 16)) {
					game.showMessage("密码长度要求6-16位.");
					return;
				}
				// The connection is created on the first submit and reused on later ones.
				if (game.network == null)
					game.network = new PacketSender(game, "203.0.113.10:4001");
				
				// Without nickname registration the account goes through PacketSender.register;
				// otherwise request 1018 carries the account, password, nickname and the remaining
				// fields in this fixed order.
				if (!game.registerWithNickname) {
					PacketSender.register(accountField.getString().trim(), passwordField.getString().trim(), "10000000000", GameView.mcId, referralField.getString().trim(), true, "", PacketSender.channelCode);
					
					savedAccount = accountField.getString().trim();
					savedPassword = passwordField.getString().trim();
				} else {
					try {
						ByteArrayOutputStream bt = new ByteArrayOutputStream();
						DataOutputStream stream = new DataOutputStream(bt);
						stream.writeShort(1018);
						
						stream.writeUTF(accountField.getString().trim());
						stream.writeUTF(passwordField.getString().trim());
						stream.writeUTF(nicknameField.getString().trim());
						stream.writeUTF("10000000000");
						stream.writeUTF(GameView.mcId);
						stream.writeUTF(referralField.getString().trim());
						stream.writeUTF(PacketSender.channelCode);
						PacketSender.send(bt.toByteArray());
						stream.close();
					} catch (Exception t1) {
					}
					savedAccount = accountField.getString().trim();
					savedPassword = passwordField.getString().trim();
					savedNickname = nicknameField.getString().trim();
				}
				// Stored on game by whichever path ran above, even if sending failed.
				game.account = accountField.getString().trim();
				game.password = passwordField.getString().trim();
				Display.getDisplay(game.midlet).setCurrent(game);
				return;
			}
			if (cmd == game.backCommand) {
				// Going back from registration resets the login screen kind to 0 before returning
				// to the canvas.
				game.loginScreen.kind = 0;
				Display.getDisplay(game.midlet).setCurrent(game);
			}
		}
	}
	
/**
 * Registered as the registration form's item listener, but field edits need no handling.
 */
public final void itemStateChanged(Item item) {
}
}
