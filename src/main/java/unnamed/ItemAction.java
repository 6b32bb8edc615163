package unnamed;

// 項目可執行的操作。
public enum ItemAction { SWITCH, DISABLE, DELETE, RENAME }
