package cn.beltevo.slamtexture.waaaaahhh.entity;

/**
 * A named uniform of a GL program. bindProgram looks its location up once the program is linked.
 */
public abstract class Uniform {
    protected final String name;
    protected int location = -1;

    public Uniform(String name) {
        this.name = name;
    }

    abstract int getUniformLocation(int program);

    public void bindProgram(int program) {
        location = getUniformLocation(program);
    }
}
