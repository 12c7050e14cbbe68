package se.dravavia.dm80.common.database;

// Temporary piece of DbApi while its members are written; merged into DbApi.java.
public class DbApiPart3 extends DbApiPart2 {
}
