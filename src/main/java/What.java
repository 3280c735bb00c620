/**
 * Prints fixed identification text to standard output and ignores its arguments.
 */
public class What
{
  public static void main(String[] args)
  {
    // Each line begins with @(#), the marker the what utility looks for.
    System.out.println("@(#)/dev/shm/ecppbuild/ci-master-platform.cpp-build-ifs.Java/control/control_dm/jdbc_jvm_lm jdbc_jvm_lm jvm\n@(#)CXC1726723 R85B02 2014-01-02 16:24:09 GMT+01:00 93d60c29-c7932588-8496\n@(#)git-rev:3b4c81a9182602e793df4af733063169093424f7");
  }
}
