package kd.bos.metadata.deploy;

/**
 * Host stand-in: a file to deploy, its name and its text content.
 */
public class DeployFile {

    private final String name;

    private final String content;

    public DeployFile(String name, String content) {
        this.name = name;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }
}
