package se.dravavia.dm80.common.database;

// Temporary piece of DbApi while its members are written; merged into DbApi.java.
public class DbApiPart2 extends DbApiPart1 {
}
