/*
 * Persists chat messages between personnel in ChatMessage with encrypted bodies and
 * per-conversation sequence numbers, reads them back decrypted, and marks them seen. Lookups in
 * GprsClients decide which messages a reader may see: the other party must have a GprsClients row,
 * and must also share the reader's department unless the feature list from getEnabledFeatures
 * contains LoadAllColleagues. Each method opens and closes its own connection, so steps such as
 * numbering and inserting a message run as separate statements.
 */
package se.dravavia.dm80.rest.repositories;

import io.dropwizard.db.ManagedDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import se.dravavia.dm80.common.CryptoHelper;
import se.dravavia.dm80.rest.tes.requests.ChatMessage;
import se.dravavia.dm80.rest.tes.requests.SeenChatMessage;
import se.dravavia.dm80.rest.tes.responses.ChatResponse;

public class ChatRepository extends SuperRepository {
  public ChatRepository(ManagedDataSource managedDataSource) {
    super(managedDataSource);
  }

  /**
   * Returns the ID of the first matching GprsClients row, or null when none matches; only the
   * first row is read even if several exist.
   */
  public String getGprsClientId(String personalId) throws SQLException {
    String gprsClientId = null;
    String gprsClientIdQuery = "SELECT DISTINCT ID FROM GprsClients WHERE PersonnelId = ?";
    try (Connection connection = managedDataSource.getConnection();
         PreparedStatement stmt = connection.prepareStatement(gprsClientIdQuery)) {
      stmt.setString(1, personalId);
      try (ResultSet rs = stmt.executeQuery()) {
        if (rs.next()) {
          gprsClientId = rs.getString("ID");
        }
      }
    }

    return gprsClientId;
  }

  public void saveMessage(ChatMessage chatMessage) throws Exception {
    CryptoHelper cryptoHelper = new CryptoHelper();
    String query = "INSERT INTO ChatMessage (FromUserId, ToUserId, TimeStamp, Body, Seq, Seen) VALUES (?, ?, ?, ?, ?, ?);";
    try (Connection connection = managedDataSource.getConnection();
         PreparedStatement stmt = connection.prepareStatement(query)) {
      String fromP = chatMessage.fromPersonnelId.toString();
      String toP = chatMessage.toPersonnelId.toString();

      stmt.setString(1, fromP);
      stmt.setString(2, toP);
      stmt.setTimestamp(3, new Timestamp(chatMessage.time.getTime()));
      // The body is stored in CryptoHelper's encrypted form, which getMessagesList reverses with
      // decrypt when reading.
      stmt.setString(4, cryptoHelper.encrypt(chatMessage.messageBody));
      // The sequence number comes from a separate query on another connection before this insert,
      // so two concurrent saves for the same pair can receive the same number.
      stmt.setInt(5, getSequenceNumber(fromP, toP));
      stmt.setBoolean(6, false);

      stmt.execute();
    }
  }

  /**
   * Seq is counted across both directions of a conversation: with A→B messages at Seq 0 to 4 and a
   * B→A message at Seq 5, the next is 6; with no messages MAX is NULL and IFNULL yields 0.
   */
  int getSequenceNumber(String userOne, String userTwo) throws SQLException {
    String q =
            "SELECT IFNULL(MAX(Seq)+1, 0) as nextSeq " +
                    "FROM ChatMessage where (FromUserId=? and ToUserId=?) or (FromUserId=? and ToUserId=?);";
    try (Connection connection = managedDataSource.getConnection();
         PreparedStatement stmt = connection.prepareStatement(q)) {
      stmt.setString(1, userOne);
      stmt.setString(2, userTwo);
      stmt.setString(3, userTwo);
      stmt.setString(4, userOne);

      try (ResultSet rs = stmt.executeQuery()) {
        if (rs.next()) {
          return rs.getInt("nextSeq");
        }
      }
    }

    return 0;
  }

  public List<ChatResponse> getMessagesList(String sourceUserId, @Nullable String otherUserId, int lastMessageSeq, boolean onlyUnseen) throws Exception {
    CryptoHelper cryptoHelper = new CryptoHelper();
    List<ChatResponse> chatList = new ArrayList<>();

    String q = "SELECT * FROM ChatMessage where (FromUserId=? or ToUserId=?)";

    if (otherUserId != null) {
      // The other user must also be sender or recipient, and only Seq above lastMessageSeq is
      // returned; lastMessageSeq has no effect when otherUserId is null.
      q += " and (FromUserId=? or ToUserId=?)  and Seq>?";
    }
    if (onlyUnseen) {
      q += " and Seen=0";
    }
    q += ";";

    try (Connection connection = managedDataSource.getConnection();
         PreparedStatement stmt = connection.prepareStatement(q)) {
      stmt.setString(1, sourceUserId);
      stmt.setString(2, sourceUserId);

      // Placeholders 3 to 5 exist only when the otherUserId clause was appended, so these binds
      // must stay in step with the query built above.
      if (otherUserId != null) {
        stmt.setString(3, otherUserId);
        stmt.setString(4, otherUserId);
        stmt.setInt(5, lastMessageSeq);
      }

      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          ChatResponse chatResponse = new ChatResponse();
          chatResponse.id = rs.getInt("ID");
          chatResponse.fromPersonnelId = rs.getString("FromUserId");
          chatResponse.toPersonnelId = rs.getString("ToUserId");
          chatResponse.time = rs.getTimestamp("TimeStamp");

          String body = rs.getString("Body");
          chatResponse.messageBody = cryptoHelper.decrypt(body);
          chatResponse.sequenceNumber = rs.getInt("Seq");
          chatResponse.seen = rs.getBoolean("Seen");
          chatList.add(chatResponse);
        }
      }
    }
    // May be null when the source user has no GprsClients row; the same-department check then
    // compares Department with NULL, which matches no row.
    String departmentId = getClientDepartmentId(sourceUserId);
    boolean isColleagueFeatureEnabled = getEnabledFeatures().contains("LoadAllColleagues");
    // In a single conversation, one passing check on the other user returns every row unfiltered;
    // otherwise each message is kept only if both sender and recipient are the source user or pass
    // the colleague check, which can run a query per party per message.
    if (otherUserId != null && checkOnlineColleague(isColleagueFeatureEnabled, otherUserId, departmentId))
      return chatList;
    List<ChatResponse> responsesList = new ArrayList<>();
    chatList.stream()
            .filter(v -> ((v.fromPersonnelId.equals(sourceUserId) || checkOnlineColleague(isColleagueFeatureEnabled, v.fromPersonnelId, departmentId)) &&
                    (v.toPersonnelId.equals(sourceUserId) || checkOnlineColleague(isColleagueFeatureEnabled, v.toPersonnelId, departmentId))))
            .forEach(responsesList::add);
    return responsesList;
  }

  public void setSeenMessages(SeenChatMessage seenChatMessage) throws SQLException {
    // Only messages from the given sender to the given recipient are marked; the reverse direction
    // stays unseen.
    String q = "UPDATE ChatMessage SET Seen=1 where FromUserId=? and ToUserId=? and Seen=0;";
    try (Connection connection = managedDataSource.getConnection();
         PreparedStatement stmt = connection.prepareStatement(q)) {
      stmt.setString(1, seenChatMessage.fromPersonnelId);
      stmt.setString(2, seenChatMessage.toPersonnelId);
      stmt.executeUpdate();
    }
  }


  private boolean checkOnlineColleague(boolean allColleagueFeatures, String id, String depId) {
    // With the all-colleagues feature any personnel id present in GprsClients passes; otherwise
    // the row must also have the given department.
    return allColleagueFeatures ? checkIfColleagueIsOnline(id) : checkIfColleagueAndSelectSameDepartment(id, depId);
  }

  private boolean checkIfColleagueAndSelectSameDepartment(String id, String depId) {
    try (Connection connection = managedDataSource.getConnection()) {
      String query = "Select ID from GprsClients where PersonnelId = ? and Department= ? ";
      try (PreparedStatement stmt = connection.prepareStatement(query)) {
        stmt.setString(1, id);
        stmt.setString(2, depId);
        try (ResultSet rs = stmt.executeQuery()) {
          return rs.next();
        }
      }
    } catch (SQLException e) {
      e.printStackTrace();
      return false;
    }
  }

  private boolean checkIfColleagueIsOnline(String id) {
    try (Connection connection = managedDataSource.getConnection()) {
      String query = "Select ID from GprsClients where PersonnelId = ?";
      try (PreparedStatement stmt = connection.prepareStatement(query)) {
        stmt.setString(1, id);
        try (ResultSet rs = stmt.executeQuery()) {
          return rs.next();
        }
      }
    } catch (SQLException e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Returns the Department of the first matching row, or null when there is none or the query
   * fails.
   */
  private String getClientDepartmentId(String id) {
    try (Connection connection = managedDataSource.getConnection()) {

      String q = "SELECT Department from GprsClients where PersonnelId  = ?";
      try (PreparedStatement ps = connection.prepareStatement(q)) {
        ps.setString(1, id);
        try (ResultSet rs = ps.executeQuery()) {
          if (rs.next()) {
            return rs.getString(1);
          }
        }
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return null;
  }
}
