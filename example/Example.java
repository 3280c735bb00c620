/*
 * Runs a round trip against a server through DriverManager: creates a table, inserts three rows
 * with one reused PreparedStatement, prints them in id order and drops the table.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Connects to a running server (args: port user password), creates a table, inserts rows with a
 * PreparedStatement, then queries and prints them.
 */
public class Example
{
  public static void main(String[] args) throws Exception
  {
    // Arguments are port, user, password; fewer than three throws ArrayIndexOutOfBoundsException.
    try (Connection c = DriverManager.getConnection("jdbc:galmezo:localhost:" + args[0], args[1], args[2]))
    {
      Statement s = c.createStatement();
      s.executeUpdate("create table fruit (id integer primary key, name varchar(20), price float)");
      PreparedStatement p = c.prepareStatement("insert into fruit values (?, ?, ?)");
      String[] names = {"apple", "pear", "plum"};
      for (int i = 0; i < names.length; i++)
      {
        p.setInt(1, i + 1);
        p.setString(2, names[i]);
        // Loop index i gives the rows (1, apple, 1.5), (2, pear, 2.5) and (3, plum, 3.5).
        p.setDouble(3, 1.5 + i);
        p.executeUpdate();
      }
      ResultSet r = s.executeQuery("select id, name, price from fruit order by id");
      while (r.next())
        System.out.println(r.getInt("id") + " " + r.getString("name") + " " + r.getDouble("price"));
      s.executeUpdate("drop table fruit");
    }
  }
}
