/*
 * Carries one step of a CPE eSIM profile action for GatewayScreen. A confirm-step kind builds a
 * prompt and passes showConfirmDialog a follow-up runnable: a new CpeEsimActionRunnable for kinds
 * 0-2, a CallbackRunnable for rename, or a UiUpdateTask for kinds 8-10. The follow-up kinds 4, 6
 * and 7 hand refreshReaders the device and a ProfileOperation tagged 1, 3 or 2. No state is kept
 * beyond the five final fields.
 */
package unnamed;

// CPE eSIM actions: kinds 0-3 and 8-10 ask for confirmation, kinds 4-7 run the confirmed operation.
public final class CpeEsimActionRunnable implements Runnable {
  /**
   * Selects the branch in run; 10 and any value outside 0-9 take the default branch.
   */
  public final int kind;
  public final GatewayScreen owner;
  public final GatewayClient cpe;
  /**
   * Field names do not fix the roles: kind 0 is built with the CPE label here and the profile
   * ICCID in iccid, while kinds 1-3 and the follow-up kinds 4, 6 and 7 hold the ICCID here and the
   * label in iccid.
   */
  public final String cpeName;
  public final String iccid;

  /**
   * The three constructors store the same five fields and differ only in parameter order, so the
   * overload chosen decides which argument lands in cpeName and which in iccid.
   */
  public CpeEsimActionRunnable(GatewayScreen gatewayScreen, GatewayClient cpeDevice, String str, String str2, int i) {
    this.kind = i;
    this.owner = gatewayScreen;
    this.cpe = cpeDevice;
    this.cpeName = str;
    this.iccid = str2;
  }

  public CpeEsimActionRunnable(GatewayScreen gatewayScreen, String str, GatewayClient cpeDevice, String str2, int i) {
    this.kind = i;
    this.owner = gatewayScreen;
    this.cpeName = str;
    this.cpe = cpeDevice;
    this.iccid = str2;
  }

  public CpeEsimActionRunnable(GatewayScreen gatewayScreen, String str, String str2, GatewayClient cpeDevice, int i) {
    this.kind = i;
    this.owner = gatewayScreen;
    this.cpeName = str;
    this.iccid = str2;
    this.cpe = cpeDevice;
  }

  public final void run() {
    switch (this.kind) {
      case 0:
        GatewayScreen gatewayScreen = this.owner;
        // getClass() is called only for its null check: a null owner throws NullPointerException
        // before any dialog is built.
        gatewayScreen.getClass();
        String str = this.cpeName;
        String str2 = this.iccid;
        String str3 = "Switch CPE " + str + " to eSIM " + GatewayScreen.maskEid(str2) + "?";
        GatewayClient cpeDevice = this.cpe;
        // The follow-up swaps the two strings, so kind 4 receives the ICCID in cpeName and the
        // label in iccid, the same layout kinds 6 and 7 get.
        gatewayScreen.showConfirmDialog("Activate CPE eSIM", str3, new CpeEsimActionRunnable(gatewayScreen, cpeDevice, str2, str, 4));
        return;
      case 1:
        GatewayScreen gatewayScreen2 = this.owner;
        gatewayScreen2.getClass();
        String str4 = this.cpeName;
        String maskEid = GatewayScreen.maskEid(str4);
        String str5 = this.iccid;
        String str6 = "Permanently DELETE eSIM " + maskEid + " on " + str5 + "?";
        GatewayClient cpeDevice2 = this.cpe;
        gatewayScreen2.showConfirmDialog("Delete CPE eSIM", str6, new CpeEsimActionRunnable(gatewayScreen2, cpeDevice2, str4, str5, 7));
        return;
      case 2:
        GatewayScreen gatewayScreen3 = this.owner;
        gatewayScreen3.getClass();
        String str7 = this.cpeName;
        String maskEid2 = GatewayScreen.maskEid(str7);
        String str8 = this.iccid;
        String str9 = "Disable active eSIM " + maskEid2 + " on " + str8 + "?";
        GatewayClient cpeDevice3 = this.cpe;
        gatewayScreen3.showConfirmDialog("Disable CPE eSIM", str9, new CpeEsimActionRunnable(gatewayScreen3, cpeDevice3, str7, str8, 6));
        return;
      case 3:
        GatewayScreen gatewayScreen4 = this.owner;
        // The new nickname is read from pinField and trimmed; whitespace-only input counts as
        // empty and only shows a hint, without any dialog.
        String trim = gatewayScreen4.pinField.getText().toString().trim();
        if (trim.isEmpty()) {
          gatewayScreen4.hint.setText("Enter new nickname above first.");
        } else {
          String str10 = this.cpeName;
          String str11 = "Rename " + GatewayScreen.maskEid(str10) + " to " + trim + "?";
          GatewayClient cpeDevice4 = this.cpe;
          String str12 = this.iccid;
          gatewayScreen4.showConfirmDialog("Rename CPE eSIM", str11, new CallbackRunnable(gatewayScreen4, cpeDevice4, str10, str12, trim, 0));
        }
        return;
      case 4:
        GatewayScreen gatewayScreen5 = this.owner;
        gatewayScreen5.getClass();
        GatewayClient cpeDevice5 = this.cpe;
        String str13 = this.cpeName;
        String str14 = this.iccid;
        // Reached from the kind 0 confirmation; the device and a ProfileOperation tagged 1 go to
        // refreshReaders, as kinds 7 and 6 do with tags 2 and 3.
        gatewayScreen5.refreshReaders(cpeDevice5, new ProfileOperation(gatewayScreen5, cpeDevice5, str13, str14, 1));
        return;
      case 5:
        GatewayScreen gatewayScreen6 = this.owner;
        gatewayScreen6.getClass();
        String str15 = this.cpeName;
        GatewayClient cpeDevice6 = this.cpe;
        String str16 = this.iccid;
        // Unlike kinds 4, 6 and 7, this uses the ProfileOperation constructor without a tag, with
        // cpeName before the device.
        gatewayScreen6.refreshReaders(cpeDevice6, new ProfileOperation(gatewayScreen6, str15, cpeDevice6, str16));
        return;
      case 6:
        GatewayScreen gatewayScreen7 = this.owner;
        gatewayScreen7.getClass();
        GatewayClient cpeDevice7 = this.cpe;
        String str17 = this.cpeName;
        String str18 = this.iccid;
        gatewayScreen7.refreshReaders(cpeDevice7, new ProfileOperation(gatewayScreen7, cpeDevice7, str17, str18, 3));
        return;
      case 7:
        GatewayScreen gatewayScreen8 = this.owner;
        gatewayScreen8.getClass();
        GatewayClient cpeDevice8 = this.cpe;
        String str19 = this.cpeName;
        String str20 = this.iccid;
        gatewayScreen8.refreshReaders(cpeDevice8, new ProfileOperation(gatewayScreen8, cpeDevice8, str19, str20, 2));
        return;
      case 8:
        GatewayScreen gatewayScreen9 = this.owner;
        gatewayScreen9.getClass();
        String str21 = this.cpeName;
        String concat = "Reconcile quota card-rotation state for " + str21 + "?";
        GatewayClient cpeDevice9 = this.cpe;
        String str22 = this.iccid;
        // Kinds 8, 9 and 10 confirm into UiUpdateTask tags 21, 23 and 22 respectively, each given
        // the device and the iccid field.
        gatewayScreen9.showConfirmDialog("Reconcile Quota Rotation", concat, new UiUpdateTask(gatewayScreen9, cpeDevice9, str22, 21));
        return;
      case 9:
        GatewayScreen gatewayScreen10 = this.owner;
        gatewayScreen10.getClass();
        String str23 = this.cpeName;
        StringBuilder sb = new StringBuilder("Switch to ");
        sb.append(str23);
        String sb2 = sb.toString();
        String concat2 = TextUtil.concat3("Switch active OpenWrt eSIM profile to ", str23, "?");
        GatewayClient cpeDevice10 = this.cpe;
        String str24 = this.iccid;
        gatewayScreen10.showConfirmDialog(sb2, concat2, new UiUpdateTask(gatewayScreen10, cpeDevice10, str24, 23));
        return;
      default:
        GatewayScreen gatewayScreen11 = this.owner;
        gatewayScreen11.getClass();
        String str25 = this.cpeName;
        StringBuilder sb3 = new StringBuilder("Delete ");
        sb3.append(str25);
        String sb4 = sb3.toString();
        String concat3 = TextUtil.concat3("Permanently DELETE disabled profile ", str25, "? Cannot be undone.");
        GatewayClient cpeDevice11 = this.cpe;
        String str26 = this.iccid;
        gatewayScreen11.showConfirmDialog(sb4, concat3, new UiUpdateTask(gatewayScreen11, cpeDevice11, str26, 22));
        return;
    }
  }
}
